/*
 * Declares runs of a configured statement that return nothing: from a request object, by config
 * name, by path, file and name, or once for each argument map of a list.
 */
package com.melnelor.pcc.query.service;

import com.melnelor.pcc.query.vo.QueryParamDTO;

import java.util.List;
import java.util.Map;

public interface DynamicExecuteService {

    void executeSql(QueryParamDTO queryParam);

    void executeSql(String configName, Map<String, Object> args);

    void executeSql(String configPath, String configFile, String configName, Map<String, Object> args);

    void executeSqlList(String configPath, String configFile, String configName, List<Map<String, Object>> argsList);
}
