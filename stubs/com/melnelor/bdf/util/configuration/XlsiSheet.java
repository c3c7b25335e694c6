package com.melnelor.bdf.util.configuration;

import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;

/**
 * Stand-in for the framework's import sheet config: which sheet, its first data row, the field
 * name of each column from column A on, the table name and the SQL config its rows are saved by.
 */
public class XlsiSheet {

    private final Element element;

    XlsiSheet(Element element) {
        this.element = element;
    }

    public int getIndex() {
        return Integer.parseInt(element.attributeValue("index"));
    }

    public int getStartRow() {
        return Integer.parseInt(element.attributeValue("startrow"));
    }

    public List<String> getColumns() {
        return Arrays.asList(element.attributeValue("columns").split("\\s*,\\s*"));
    }

    public String getTableName() {
        return element.attributeValue("table");
    }

    public String getDbcfgpath() {
        return element.attributeValue("dbcfgpath");
    }

    public String getDbcfgname() {
        return element.attributeValue("dbcfgname");
    }
}
