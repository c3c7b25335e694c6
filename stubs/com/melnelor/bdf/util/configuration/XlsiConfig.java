package com.melnelor.bdf.util.configuration;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Stand-in for the framework's import config: a named entry of XlsiConfig.xml on the classpath,
 * with an optional lookup statement (dbcfgpath, dbcfgname) and its sheets.
 */
public class XlsiConfig {

    private static final String FILE = "XlsiConfig.xml";

    private final Element element;

    private final List<XlsiSheet> sheets = new ArrayList<XlsiSheet>();

    private XlsiConfig(Element element) {
        this.element = element;
        for (Element sheet : element.elements("sheet")) {
            sheets.add(new XlsiSheet(sheet));
        }
    }

    public static XlsiConfig getImpExcelCfgInfo(String cfgName) {
        for (Element element : DynamicSqlConfig.readRoot(FILE).elements("config")) {
            if (element.attributeValue("name").equals(cfgName)) {
                return new XlsiConfig(element);
            }
        }
        return null;
    }

    public List<XlsiSheet> getSheets() {
        return sheets;
    }

    public String getDbcfgpath() {
        return element.attributeValue("dbcfgpath");
    }

    public String getDbcfgname() {
        return element.attributeValue("dbcfgname");
    }
}
