package com.melnelor.bdf.util.data;

import java.util.Map;

/** Stand-in for the framework's DataRow: one row's values by field name. */
public class DataRow {

    private final Map<String, Object> itemMap;

    public DataRow(Map<String, Object> itemMap) {
        this.itemMap = itemMap;
    }

    public Map<String, Object> getItemMap() {
        return itemMap;
    }
}
