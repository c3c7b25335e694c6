/*
 * Declares imports of a spreadsheet stream under a named import config: one form gives nothing
 * back, and the other returns the rows it read as DataTables.
 */
package com.melnelor.pcc.query.service;

import com.melnelor.bdf.util.data.DataTable;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface ImportService {

    void importExcel(InputStream inputStream, String fileName, Map<String, Object> args, String cfgName);

    List<DataTable> importExcelAsDataTable(InputStream inputStream, String fileName, Map<String, Object> args, String cfgName);
}
