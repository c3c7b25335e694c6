package com.melnelor.bdf.util.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the framework's row list of a DataTable. */
public class DataRowCollection extends ArrayList<DataRow> {

    public List<Map<String, Object>> toListMap() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (DataRow row : this) {
            result.add(row.getItemMap());
        }
        return result;
    }
}
