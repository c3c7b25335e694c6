/*
 * Declares the paged search over a configured select, which gives its rows as maps.
 */
package com.melnelor.pcc.query.service;

import com.melnelor.pcc.query.vo.QueryParamDTO;
import com.melnelor.pcc.query.vo.QueryResultDTO;

import java.util.Map;

public interface DynamicQueryService {

    QueryResultDTO<Map<String, Object>> searchPageList(QueryParamDTO queryParam);
}
