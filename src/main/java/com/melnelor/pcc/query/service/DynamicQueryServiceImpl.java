/*
 * Finds the named statement config through DynamicExecuteServiceImpl, opens a session for its
 * database, binds the request's parameters as that service prepares them, and reads one page as
 * maps. A local config gets a session of its own, which is closed when the read ends, whether or
 * not the read fails. Otherwise the session from getSession is used and is not closed here.
 */
package com.melnelor.pcc.query.service;

import com.melnelor.bdf.base.data.HibernateDao;
import com.melnelor.bdf.util.configuration.DynamicSqlConfig;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.pcc.query.vo.QueryParamDTO;
import com.melnelor.pcc.query.vo.QueryResultDTO;

import java.util.Map;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs a configured select and gives one page of its rows, each as a map of column label to value.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@Component("dynamicQueryService")
public class DynamicQueryServiceImpl implements DynamicQueryService {

    @Autowired
    private HibernateDao baseDao;

    @Autowired
    private DynamicExecuteServiceImpl dynamicExecuteService;

    @Override
    public QueryResultDTO<Map<String, Object>> searchPageList(QueryParamDTO queryParam) {
        // A null or empty configFile falls back to DEFAULT_CONFIGNAME, while configPath is passed
        // on as given.
        String configFile = StringUtil.isEmpty(queryParam.getConfigFile()) ? DynamicExecuteServiceImpl.DEFAULT_CONFIGNAME : queryParam.getConfigFile();
        DynamicSqlConfig config = dynamicExecuteService.getConfig(queryParam.getConfigPath(), configFile, queryParam.getConfigName());
        // An unknown config stops the search here, before any session is opened.
        if (config == null) {
            throw new RuntimeException("the DynamicSqlConfig not found! [configName:" + queryParam.getConfigName() + "]");
        }
        Session session = config.isLocal() ? baseDao.getLocalSession(config.getDbName()) : baseDao.getSession(config.getDbName());
        try {
            NativeQuery query = session.createNativeQuery(config.getSqlStr());
            HibernateDao.setParameters(query, dynamicExecuteService.buildExecuteSqlArgs(queryParam.getParams(), config));
            // pageIndex counts from 1, so pageIndex 3 with pageSize 20 skips 40 rows and returns
            // at most 20. Both must be set, because unboxing a null Integer throws.
            query.setFirstResult((queryParam.getPageIndex() - 1) * queryParam.getPageSize());
            query.setMaxResults(queryParam.getPageSize());
            query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
            QueryResultDTO<Map<String, Object>> result = new QueryResultDTO<Map<String, Object>>();
            result.setList(query.list());
            return result;
        } finally {
            if (config.isLocal()) {
                session.close();
            }
        }
    }
}
