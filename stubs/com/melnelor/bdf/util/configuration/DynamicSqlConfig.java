package com.melnelor.bdf.util.configuration;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the framework's SQL config: a statement declared by name in an XML file on the
 * classpath, as {@code <config name="" db="" local="true|false"><param name="" dtype=""/><sql>…</sql></config>}.
 */
public class DynamicSqlConfig {

    private String sqlStr;

    private String dbName;

    private boolean local;

    private final Map<String, ParameterProperty> parameterMap = new LinkedHashMap<String, ParameterProperty>();

    private final List<String> paramNameList = new ArrayList<String>();

    public static DynamicSqlConfig getConfigInfo(String file, String name) {
        Element root = readRoot(file);
        if (root == null) {
            return null;
        }
        for (Element element : root.elements("config")) {
            if (element.attributeValue("name").equals(name)) {
                DynamicSqlConfig config = new DynamicSqlConfig();
                config.sqlStr = element.elementTextTrim("sql");
                config.dbName = element.attributeValue("db");
                config.local = Boolean.parseBoolean(element.attributeValue("local"));
                for (Element param : element.elements("param")) {
                    ParameterProperty property = new ParameterProperty();
                    property.dtype = param.attributeValue("dtype");
                    config.parameterMap.put(param.attributeValue("name"), property);
                    config.paramNameList.add(param.attributeValue("name"));
                }
                return config;
            }
        }
        return null;
    }

    public static DynamicSqlConfig getConfigInfo(String path, String file, String name) {
        return getConfigInfo(path + "/" + file, name);
    }

    /** The root element of a classpath XML file, or null when there is no such file. */
    static Element readRoot(String resource) {
        try (InputStream in = DynamicSqlConfig.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : new SAXReader().read(in).getRootElement();
        } catch (java.io.IOException | DocumentException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    public static Object getValue(Object value, String dtype) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        if ("string".equals(dtype)) {
            return value.toString();
        } else if ("integer".equals(dtype)) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
        } else if ("double".equals(dtype)) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
        } else if ("date".equals(dtype) && !(value instanceof Date)) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            SimpleDateFormat format = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }
        return value;
    }

    public String getSqlStr() {
        return sqlStr;
    }

    public String getDbName() {
        return dbName;
    }

    public boolean isLocal() {
        return local;
    }

    public Map<String, ParameterProperty> getParameterMap() {
        return parameterMap;
    }

    public List<String> getParamNameList() {
        return paramNameList;
    }
}
