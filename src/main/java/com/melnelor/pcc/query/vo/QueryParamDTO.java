/*
 * Carries one request for a configured statement: where its config is, its parameters, the page
 * wanted, its before and after nodes and its child config names.
 */
package com.melnelor.pcc.query.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What names a configured statement and its parameters. */
public class QueryParamDTO {

    /**
     * Either this field or configName picks the statement for executeSql(QueryParamDTO), and the
     * tests look a statement up by each.
     */
    private String configId;

    private String configPath;

    /**
     * When this is null or empty, searchPageList uses DynamicExecuteServiceImpl.DEFAULT_CONFIGNAME
     * instead.
     */
    private String configFile;

    private String configName;

    /**
     * Keyed by parameter name; searchPageList hands this map to buildExecuteSqlArgs, which turns
     * it into bind values.
     */
    private Map<String, Object> params;

    /**
     * Counts from 1: searchPageList skips (pageIndex - 1) * pageSize rows and needs both fields
     * set.
     */
    private Integer pageIndex;

    private Integer pageSize;

    /**
     * Both lists start empty and have no setters, so callers add to the live lists that the
     * getters return.
     */
    private List<SeniorQueryNodeDTO> beforeList = new ArrayList<SeniorQueryNodeDTO>();

    private List<SeniorQueryNodeDTO> afterList = new ArrayList<SeniorQueryNodeDTO>();

    private String[] childConfigName;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public String getConfigFile() {
        return configFile;
    }

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Integer getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public List<SeniorQueryNodeDTO> getBeforeList() {
        return beforeList;
    }

    public List<SeniorQueryNodeDTO> getAfterList() {
        return afterList;
    }

    public String[] getChildConfigName() {
        return childConfigName;
    }

    public void setChildConfigName(String[] childConfigName) {
        this.childConfigName = childConfigName;
    }
}
