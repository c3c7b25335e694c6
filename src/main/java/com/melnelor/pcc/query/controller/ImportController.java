/*
 * Exposes two upload endpoints under pcc/query/v1 that take one or more Excel files plus a
 * configName request parameter and hand each file's stream and original name to ImportService.
 * Before any file is read, every request parameter is copied into a map by buildParameterMap and
 * shared by all files of the request. importExcel imports and saves the data, while
 * loadDataFromExcel only parses the files and returns the resulting tables. Files are handled one
 * at a time in upload order.
 */
package com.melnelor.pcc.query.controller;

import com.melnelor.bdf.base.controller.LoggedinController;
import com.melnelor.bdf.util.data.DataTable;
import com.melnelor.pcc.query.service.ImportService;
import com.melnelor.pcc.query.vo.QueryResultDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = {"PCC-通用导入"})
@RestController
@RequestMapping("pcc/query/v1")
public class ImportController extends LoggedinController {

    @Autowired
    private ImportService importService;

    // Imports each uploaded file with the same configName and parameter map. An exception from one
    // file stops the loop, so files after it are not imported.
    @ResponseBody
    @RequestMapping(value = "/importExcel")
    public String importExcel(HttpServletRequest req, HttpServletResponse resp,
                              @ApiParam(value = "excel文件", required = true)@RequestParam(value = "file") MultipartFile[] files,
                              @ApiParam(value = "配置项名称", required = true)@RequestParam(value = "configName") String configName) throws IOException {
        // An empty file array or a blank configName is rejected before any file stream is opened.
        if (files == null || files.length == 0 || configName == null || configName.length() == 0) {
            throw new RuntimeException("读取文件参数失败");
        }
        // The map also contains configName itself, because it arrives as a request parameter like
        // any other.
        Map<String, Object> args = buildParameterMap(req);
        for(int i = 0; i < files.length; i++){
            importService.importExcel(files[i].getInputStream(), files[i].getOriginalFilename(), args, configName);
        }
        return success("导入成功");
    }

    // Returns every DataTable parsed from all files as one list, in file order and then in the
    // order the service returns them for each file. Nothing is written to the database.
    @ResponseBody
    @ApiOperation(value = "查询：分页列表", notes = "根据配置进行分页列表查询", response = QueryResultDTO.class)
    @RequestMapping(value = "/loadDataFromExcel")
    public String loadDataFromExcel(HttpServletRequest req, HttpServletResponse resp,
                              @ApiParam(value = "excel文件", required = true)@RequestParam(value = "file") MultipartFile[] files,
                              @ApiParam(value = "配置项名称", required = true)@RequestParam(value = "configName") String configName) throws IOException {
        if (files == null || files.length == 0 || configName == null || configName.length() == 0) {
            throw new RuntimeException("读取文件参数失败");
        }
        Map<String, Object> args = buildParameterMap(req);
        List<DataTable> list = new ArrayList<>();
        for(int i = 0; i < files.length; i++){
            List<DataTable> dt = importService.importExcelAsDataTable(files[i].getInputStream(), files[i].getOriginalFilename(), args, configName);
            list.addAll(dt);
        }
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        for(DataTable dt : list){
            map.put(dt.getTableName(), dt.getRows().toListMap());
        }
        return success(list);
    }

    // Builds a flat name-to-value map of the request parameters. getParameter yields only the
    // first value of a parameter sent more than once, so later values of a multi-valued parameter
    // are lost. An empty map is returned when the request has no parameters.
    protected Map<String, Object> buildParameterMap(HttpServletRequest request) {
        Map<String, Object> map = new HashMap<String, Object>();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            map.put(name, request.getParameter(name));
        }
        return map;
    }

}
