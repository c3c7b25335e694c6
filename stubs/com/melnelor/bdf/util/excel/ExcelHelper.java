package com.melnelor.bdf.util.excel;

import com.melnelor.bdf.util.configuration.XlsiSheet;
import com.melnelor.bdf.util.data.DataRow;
import com.melnelor.bdf.util.data.DataTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Stand-in for the framework's spreadsheet reader, over Apache POI (.xls and .xlsx): one table a
 * configured sheet, in config order, with one row for each non-blank row from the first data row.
 */
public class ExcelHelper {

    /** A row's values are the args overlaid with its non-blank cells: the text the sheet shows, or a Date for a date cell. */
    public static Map<XlsiSheet, DataTable> getData(InputStream inputStream, String fileName, List<XlsiSheet> sheets, Map<String, Object> args) throws IOException {
        Map<XlsiSheet, DataTable> result = new LinkedHashMap<XlsiSheet, DataTable>();
        try (Workbook workbook = WorkbookFactory.create(inputStream)) {
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (XlsiSheet cfgSheet : sheets) {
                Sheet sheet = workbook.getSheetAt(cfgSheet.getIndex());
                DataTable table = new DataTable(cfgSheet.getTableName());
                List<String> columns = cfgSheet.getColumns();
                for (int r = cfgSheet.getStartRow(); r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    Map<String, Object> item = new HashMap<String, Object>(args);
                    boolean blank = true;
                    for (int c = 0; row != null && c < columns.size(); c++) {
                        Cell cell = row.getCell(c);
                        Object value = cell != null && cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)
                                ? cell.getDateCellValue() : formatter.formatCellValue(cell, evaluator);
                        if (!"".equals(value)) {
                            item.put(columns.get(c), value);
                            blank = false;
                        }
                    }
                    if (!blank) {
                        table.getRows().add(new DataRow(item));
                    }
                }
                result.put(cfgSheet, table);
            }
        }
        return result;
    }
}
