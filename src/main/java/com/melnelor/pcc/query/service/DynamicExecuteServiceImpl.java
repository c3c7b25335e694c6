/*
 * Runs SQL statements and stored procedures described by named DynamicSqlConfig entries, found by
 * config path, file and name. Short overloads fill in DEFAULT_CONFIGPATH and DEFAULT_CONFIGNAME
 * and delegate to the four-argument forms. Each of those resolves the config through getConfig,
 * throws when none is found, and chooses the DAO's local or non-local method according to
 * config.isLocal(). Map arguments are reduced to the config's declared parameters, matched
 * case-insensitively and converted by declared dtype; Object[] arguments are passed through
 * positionally. executeSqlList repeats one statement for a list of argument maps, binding each
 * with Hibernate types derived from the declared dtypes.
 */
package com.melnelor.pcc.query.service;

import com.melnelor.bdf.base.data.HibernateDao;
import com.melnelor.bdf.util.configuration.DynamicSqlConfig;
import com.melnelor.bdf.util.configuration.ParameterProperty;
import com.melnelor.bdf.util.format.Parse;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.pcc.query.utils.DynamicQueryParamConfig;
import com.melnelor.pcc.query.vo.QueryParamDTO;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@SuppressWarnings({ "rawtypes", "unchecked" })
@Component("dynamicExecuteService")
public class DynamicExecuteServiceImpl implements DynamicExecuteService {

    // The default path is empty, so calls that fall back to it resolve through getConfig's
    // path-less lookup. Both defaults are read at call time by every short overload.
    public static String DEFAULT_CONFIGPATH = "";
    public static String DEFAULT_CONFIGNAME = "database.xml";

    @Autowired
    private HibernateDao baseDao;
    

    // A non-blank configId replaces the DTO with the one DynamicQueryParamConfig returns for that
    // id. Any path or file still blank afterwards is set to the defaults on that DTO itself before
    // delegating to the map-based overload.
    @Override
    @Transactional
    public void executeSql(QueryParamDTO queryParam) {
        if (!StringUtil.isEmpty(queryParam.getConfigId())) {
            queryParam = DynamicQueryParamConfig.getQueryParamById(queryParam.getConfigId(), queryParam);
        }
        if (StringUtil.isEmpty(queryParam.getConfigPath())) {
            queryParam.setConfigPath(DEFAULT_CONFIGPATH);

        }
        if (StringUtil.isEmpty(queryParam.getConfigFile())) {
            queryParam.setConfigFile(DEFAULT_CONFIGNAME);
        }
        executeSql(queryParam.getConfigPath(), queryParam.getConfigFile(), queryParam.getConfigName(), queryParam.getParams());
    }

    @Override
    public void executeSql(String configName, Map<String, Object> args) {
        executeSql(DEFAULT_CONFIGPATH, DEFAULT_CONFIGNAME, configName, args);
    }

    // Positional arguments skip the name matching and dtype conversion that the map-based
    // overloads apply.
    public void executeSql(String configName, Object[] args) {
        executeSql(DEFAULT_CONFIGPATH, DEFAULT_CONFIGNAME, configName, args);
    }

    // Any argument whose name is not declared in the config is dropped. A declared name with no
    // matching argument is still bound, with the value DynamicSqlConfig.getValue produces for
    // null.
    @Override
    public void executeSql(String configPath, String configFile, String configName, Map<String, Object> args) {
        DynamicSqlConfig config = getConfig(configPath, configFile, configName);
        if (config == null) {
            throw new RuntimeException("the DynamicSqlConfig not found! [configName:" + configName + "]");
        }
        args = buildExecuteSqlArgs(args, config);
        if (config.isLocal()) {
            baseDao.localExecuteSql(config.getDbName(), config.getSqlStr(), args);
        } else {
            baseDao.executeSql(config.getDbName(), config.getSqlStr(), args);
        }
    }

    // The array goes to the DAO unchanged, so its order and types must already fit the statement's
    // placeholders.
    @Transactional
    public void executeSql(String configPath, String configFile, String configName, Object[] args) {
        DynamicSqlConfig config = getConfig(configPath, configFile, configName);
        if (config == null) {
            throw new RuntimeException("the DynamicSqlConfig not found! [configName:" + configName + "]");
        }
        if (config.isLocal()) {
            baseDao.localExecuteSql(config.getDbName(), config.getSqlStr(), args);
        } else {
            baseDao.executeSql(config.getDbName(), config.getSqlStr(), args);
        }
    }


    public void callProcedure(String configName, Map<String, Object> args) {
        callProcedure(DEFAULT_CONFIGPATH, DEFAULT_CONFIGNAME, configName, args);
    }

    public void callProcedure(String configName, Object[] args) {
        callProcedure(DEFAULT_CONFIGPATH, DEFAULT_CONFIGNAME, configName, args);
    }

    // The parameter map is turned into a positional array ordered by the config's parameter name
    // list. When the config declares no parameters the DAO receives null instead of an array.
    public void callProcedure(String configPath, String configFile, String configName, Map<String, Object> args) {
        DynamicSqlConfig config = getConfig(configPath, configFile, configName);
        if (config == null) {
            throw new RuntimeException("the DynamicSqlConfig not found! [configName:" + configName + "]");
        }
        Object[] pArgs = buildProcedureArgs(args, config);
        if (config.isLocal()) {
            baseDao.localCallProcedure(config.getDbName(), config.getSqlStr(), pArgs);
        } else {
            baseDao.callProcedure(config.getDbName(), config.getSqlStr(), pArgs);
        }
    }

    public void callProcedure(String configPath, String configFile, String configName, Object[] args) {
        DynamicSqlConfig config = getConfig(configPath, configFile, configName);
        if (config == null) {
            throw new RuntimeException("the DynamicSqlConfig not found! [configName:" + configName + "]");
        }
        if (config.isLocal()) {
            baseDao.localCallProcedure(config.getDbName(), config.getSqlStr(), args);
        } else {
            baseDao.callProcedure(config.getDbName(), config.getSqlStr(), args);
        }
    }

    // A null or empty path selects the two-argument lookup by file and name. Every caller here
    // treats a null result as an unknown config and throws.
    protected DynamicSqlConfig getConfig(String configPath, String configFile, String configName) {
        DynamicSqlConfig config = null;
        if (configPath == null || configPath.length() == 0) {
            config = DynamicSqlConfig.getConfigInfo(configFile, configName);
        } else {
            config = DynamicSqlConfig.getConfigInfo(configPath, configFile, configName);
        }
        return config;
    }

    // Keys of the result keep the spelling declared in the config, not the caller's spelling. For
    // example, args {"USER_ID": "5"} with a declared parameter "user_id" yield {"user_id":
    // getValue("5", dtype)}.
    protected Map<String, Object> buildExecuteSqlArgs(Map<String, Object> args, DynamicSqlConfig config) {
        Map<String, Object> result = new HashMap<String, Object>();
        // A config with no parameters returns an empty map, not null, so the statement runs with
        // no bound parameters.
        if (config == null || config.getParameterMap().size() == 0) {
            return result;
        }
        // parameter names are matched case-insensitively
        Map<String, Object> lowerCaseArgs = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : (args == null ? new HashMap<String, Object>() : args).entrySet()) {
            lowerCaseArgs.put(entry.getKey().toLowerCase(), entry.getValue());
        }
        // Iterates the declared parameters rather than the args, so the result always has exactly
        // one entry per declared parameter.
        for (Map.Entry<String, ParameterProperty> entry : config.getParameterMap().entrySet()) {
            String key = entry.getKey();
            Object value = lowerCaseArgs.get(key.toLowerCase());
            value = DynamicSqlConfig.getValue(value, entry.getValue().dtype);
            result.put(key, value);
        }
        return result;
    }

    // Slot i of the result holds the value for the i-th name of getParamNameList, with each value
    // converted by the dtype declared for that name.
    protected Object[] buildProcedureArgs(Map<String, Object> args, DynamicSqlConfig config) {
        // Returns null rather than an empty array when the config declares no parameters; a
        // declared parameter missing from the args is passed as null.
        if (config == null || config.getParameterMap().size() == 0) {
            return null;
        }
        Object[] result = new Object[config.getParamNameList().size()];
        Map<String, Object> lowerCaseArgs = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : (args == null ? new HashMap<String, Object>() : args).entrySet()) {
            lowerCaseArgs.put(entry.getKey().toLowerCase(), entry.getValue());
        }
        for (int i = 0; i < result.length; i++) {
            String key = config.getParamNameList().get(i);
            Object value = lowerCaseArgs.get(key.toLowerCase());
            value = DynamicSqlConfig.getValue(value, config.getParameterMap().get(key).dtype);
            result[i] = value;
        }
        return result;
    }


    // Runs the same statement once per argument map. With an unknown config it throws before
    // opening any session, and with no rows to bind no statement is executed.
    @Override
    public void executeSqlList(String configPath, String configFile, String configName, List<Map<String, Object>> argsList) {
        DynamicSqlConfig config = getConfig(configPath, configFile, configName);
        if (config == null) {
            throw new RuntimeException("the DynamicSqlConfig not found! [configName:" + configName + "]");
        }
        // Filled by buildExecuteSqlArgsList as a side effect and then read by setParameters for
        // every row.
        Map<String, Type> mapType = new HashMap<String, Type>();
        List<Map<String, Object>> list = buildExecuteSqlArgsList(argsList, config, mapType);
        if (config.isLocal()) {
            Session session = null;
            Transaction transaction = null;
            // In local mode the whole batch runs in one transaction on a session obtained for this
            // call. The finally block rolls back if any statement throws and always closes the
            // session.
            try {
                session = baseDao.getLocalSession(config.getDbName());
                transaction = session.beginTransaction();
                for (int i = 0; i < list.size(); i++) {
                    Query query = session.createSQLQuery(config.getSqlStr());
                    setParameters(query, list.get(i), mapType);
                    query.executeUpdate();
                }
                transaction.commit();
                // Clearing the reference marks the commit as done, so the finally block does not
                // roll back a committed transaction.
                transaction = null;
            } finally {
                if (transaction != null) {
                    transaction.rollback();
                }
                if (session != null) {
                    session.close();
                }
            }
        } else {
            // In non-local mode the DAO's session is used without beginning or committing a
            // transaction here, so the statements join whatever transaction surrounds the call.
            Session session = baseDao.getSession(config.getDbName());
            for (int i = 0; i < list.size(); i++) {
                Query query = session.createSQLQuery(config.getSqlStr());
                setParameters(query, list.get(i), mapType);
                query.executeUpdate();
            }
        }
    }

    // Returns one converted map per non-empty input row. It returns an empty list when the config,
    // the list or the declared parameters are missing or empty.
    private List<Map<String, Object>> buildExecuteSqlArgsList(List<Map<String, Object>> argsList, DynamicSqlConfig config, Map<String, Type> mapType) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (config == null || argsList == null || argsList.size() == 0 || config.getParameterMap().size() == 0) {
            return result;
        }
        // Every declared parameter whose dtype maps to a Hibernate type is recorded, so that
        // setParameters can bind it with an explicit type.
        if (mapType != null) {
            for (Map.Entry<String, ParameterProperty> entry : config.getParameterMap().entrySet()) {
                String key = entry.getKey();
                Type type = getHibernateType(entry.getValue().dtype);
                if (type != null) {
                    mapType.put(key, type);
                }
            }
        }
        for (int i = 0; i < argsList.size(); i++) {
            Map<String, Object> args = argsList.get(i);
            // Null or empty rows are dropped, so the result can be shorter than argsList.
            if (args == null || args.size() == 0) {
                continue;
            }
            Map<String, Object> lowerCaseArgs = new HashMap<String, Object>();
            for (Map.Entry<String, Object> entry : args.entrySet()) {
                lowerCaseArgs.put(entry.getKey().toLowerCase(), entry.getValue());
            }
            Map<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, ParameterProperty> entry : config.getParameterMap().entrySet()) {
                String key = entry.getKey();
                Object value = lowerCaseArgs.get(key.toLowerCase());
                String dtype = entry.getValue().dtype;
                // Integer and double values are converted with Parse using null as the fallback,
                // so an unparsable cell is bound as null. Other dtypes use
                // DynamicSqlConfig.getValue, the same as the single-statement path.
                if ("integer".equals(dtype)) {
                    value = Parse.getInteger(value, null);
                } else if ("double".equals(dtype)) {
                    value = Parse.getDouble(value, null);
                } else {
                    value = DynamicSqlConfig.getValue(value, dtype);
                }
                map.put(key, value);
            }
            result.add(map);
        }
        return result;
    }

    // Maps "string", "integer", "double" and "date" to Hibernate types, with "date" bound as a
    // TIMESTAMP. Any other dtype returns null, so no entry is recorded and the value is bound
    // without an explicit type.
    private Type getHibernateType(String dtype) {
        if ("string".equals(dtype)) {
            return StandardBasicTypes.STRING;
        } else if ("integer".equals(dtype)) {
            return StandardBasicTypes.INTEGER;
        } else if ("double".equals(dtype)) {
            return StandardBasicTypes.DOUBLE;
        } else if ("date".equals(dtype)) {
            return StandardBasicTypes.TIMESTAMP;
        }
        return null;
    }

    // Arrays and collections are bound as parameter lists, so one named placeholder can expand to
    // several values, while any other value, including null, is bound as a single parameter. An
    // explicit type is used only when mapType has one for the key.
    private void setParameters(Query query, Map<String, Object> args, Map<String, Type> mapType) {
        if (query == null || args == null) {
            return;
        }
        for (String key : args.keySet()) {
            Object value = args.get(key);
            Type type = mapType == null ? null : mapType.get(key);
            if (value != null && value.getClass().isArray()) {
                List<Object> list = toList(Object.class, value);
                if (type == null) {
                    query.setParameterList(key, list);
                } else {
                    query.setParameterList(key, list, type);
                }
            } else if (value != null && value instanceof Collection) {
                if (type == null) {
                    query.setParameterList(key, (Collection) value);
                } else {
                    query.setParameterList(key, (Collection) value, type);
                }
            } else {
                if (type == null) {
                    query.setParameter(key, value);
                } else {
                    query.setParameter(key, value, type);
                }
            }
        }
    }

    // Reads elements reflectively, so primitive arrays such as int[] yield boxed elements. Null or
    // non-array input gives an empty list.
    private static <T> List<T> toList(Class<T> cls, Object array) {
        List<T> result = new ArrayList<T>();
        if (array == null || !array.getClass().isArray()) {
            return result;
        }
        int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            result.add((T) Array.get(array, i));
        }
        return result;
    }

}
