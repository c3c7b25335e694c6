/*
 * Turns uploaded Excel files into database rows, or only into DataTables, according to a named
 * XlsiConfig import configuration. Both entry points share the same preparation: load the config,
 * require at least one sheet, and build the argument map passed to ExcelHelper.getData. That map
 * starts from the first row of an optional lookup query named by the config's dbcfgpath and
 * dbcfgname, then the caller's args. importExcel then writes each sheet's table through
 * DynamicExecuteService.executeSqlList, while importExcelAsDataTable returns the tables. Any
 * failure is rethrown as a RuntimeException that keeps the original message and cause.
 */
package com.melnelor.pcc.query.service;

import com.melnelor.bdf.util.configuration.XlsiConfig;
import com.melnelor.bdf.util.configuration.XlsiSheet;
import com.melnelor.bdf.util.data.DataRow;
import com.melnelor.bdf.util.data.DataTable;
import com.melnelor.bdf.util.excel.ExcelHelper;
import com.melnelor.pcc.query.vo.QueryParamDTO;
import com.melnelor.pcc.query.vo.QueryResultDTO;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("importService")
public class ImportServiceImpl implements ImportService {

    @Resource
    private DynamicQueryService dynamicQueryService;

    @Resource
    private DynamicExecuteService dynamicExecuteService;

    /**
     * The stream and file name are required; ExcelHelper.getData receives both.
     */
    @Override
    public void importExcel(InputStream inputStream, String fileName, Map<String, Object> args, String cfgName) {
        if (inputStream == null || fileName == null) {
            throw new RuntimeException("导入文件时获取参数失败...");
        }

        try {
            XlsiConfig impExcelCfg = XlsiConfig.getImpExcelCfgInfo(cfgName);
            if (impExcelCfg == null) {
                throw new RuntimeException("无法找到配置信息");
            }
            
            if (impExcelCfg.getSheets() == null || impExcelCfg.getSheets().size() <= 0) {
                throw new RuntimeException("无法获取配置文件sheet项");
            }
            Map<String, Object> mergedArgs = new HashMap<String, Object>();
            String impDbcfgpath = impExcelCfg.getDbcfgpath();
            String impDbcfgname = impExcelCfg.getDbcfgname();
            // The lookup query runs only when both dbcfgpath and dbcfgname are non-blank. It is
            // passed the caller's args as its parameters.
            if (impDbcfgpath != null && impDbcfgpath.trim().length() > 0 && impDbcfgname != null && impDbcfgname.trim().length() > 0) {
                QueryParamDTO queryParam = new QueryParamDTO();
                queryParam.setConfigFile(impDbcfgpath);
                queryParam.setConfigName(impDbcfgname);
                queryParam.setParams(args);
                // Page index 1 with page size 1 asks for one row, and only the first row of the
                // result is used.
                queryParam.setPageIndex(1);
                queryParam.setPageSize(1);
                Map<String, Object> queryRow = null;
                QueryResultDTO<Map<String, Object>> queryResult = dynamicQueryService.searchPageList(queryParam);
                if (queryResult != null && queryResult.getList() != null && queryResult.getList().size() > 0) {
                    queryRow = queryResult.getList().get(0);
                }
                if (queryRow != null && queryRow.size() > 0) {
                    mergedArgs.putAll(queryRow);
                }
            }
            
            // Caller args are merged after the query row, so a key present in both takes the
            // caller's value. For example, the query row {"orgId": 1} and args {"orgId": "2"} give
            // mergedArgs {"orgId": "2"}.
            if (args != null && args.size() > 0) {
                mergedArgs.putAll(args);
            }
            
            Map<XlsiSheet, DataTable> savedata = ExcelHelper.getData(inputStream, fileName, impExcelCfg.getSheets(), mergedArgs);

            // Pairs the i-th configured sheet with its table by looking the sheet up in the
            // returned map.
            for (int i = 0; i < savedata.size(); i++) {
                XlsiSheet cfgSheet = impExcelCfg.getSheets().get(i);
                saveDataTable(savedata.get(cfgSheet), cfgSheet);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Shares every step with importExcel up to parsing but writes nothing. The tables are returned
     * in the iteration order of the map returned by getData.
     */
    @Override
    public List<DataTable> importExcelAsDataTable(InputStream inputStream, String fileName, Map<String, Object> args, String cfgName) {
        if (inputStream == null || fileName == null) {
            throw new RuntimeException("导入文件时获取参数失败...");
        }

        try {
            XlsiConfig impExcelCfg = XlsiConfig.getImpExcelCfgInfo(cfgName);
            if (impExcelCfg == null) {
                throw new RuntimeException("无法找到配置信息");
            }

            if (impExcelCfg.getSheets() == null || impExcelCfg.getSheets().size() <= 0) {
                throw new RuntimeException("无法获取配置文件sheet项");
            }
            Map<String, Object> mergedArgs = new HashMap<String, Object>();
            String impDbcfgpath = impExcelCfg.getDbcfgpath();
            String impDbcfgname = impExcelCfg.getDbcfgname();
            if (impDbcfgpath != null && impDbcfgpath.trim().length() > 0 && impDbcfgname != null && impDbcfgname.trim().length() > 0) {
                QueryParamDTO queryParam = new QueryParamDTO();
                queryParam.setConfigFile(impDbcfgpath);
                queryParam.setConfigName(impDbcfgname);
                queryParam.setParams(args);
                queryParam.setPageIndex(1);
                queryParam.setPageSize(1);
                Map<String, Object> queryRow = null;
                QueryResultDTO<Map<String, Object>> queryResult = dynamicQueryService.searchPageList(queryParam);
                if (queryResult != null && queryResult.getList() != null && queryResult.getList().size() > 0) {
                    queryRow = queryResult.getList().get(0);
                }
                if (queryRow != null && queryRow.size() > 0) {
                    mergedArgs.putAll(queryRow);
                }
            }

            if (args != null && args.size() > 0) {
                mergedArgs.putAll(args);
            }

            Map<XlsiSheet, DataTable> savedata = ExcelHelper.getData(inputStream, fileName, impExcelCfg.getSheets(), mergedArgs);
            return new ArrayList<DataTable>(savedata.values());
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Rows whose item map is empty are skipped. A table with no remaining rows causes no database
     * call.
     */
    private void saveDataTable(DataTable dtable, XlsiSheet cfgSheet) {
        List<Map<String, Object>> listMaps = new ArrayList<Map<String, Object>>();
        for (DataRow drow : dtable.getRows()) {
            Map<String, Object> args = drow.getItemMap();
            if (args.size() > 0) {
                listMaps.add(args);
            }
        }
        // Passing null as the path makes getConfig use the two-argument lookup, with the sheet's
        // dbcfgpath as the config file and its dbcfgname as the config name.
        if (listMaps.size() > 0) {
            dynamicExecuteService.executeSqlList(null, cfgSheet.getDbcfgpath(), cfgSheet.getDbcfgname(), listMaps);
        }
    }

}
