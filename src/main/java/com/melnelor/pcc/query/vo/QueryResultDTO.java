/*
 * Holds the rows of one result page, and searchPageList sets only this list.
 */
package com.melnelor.pcc.query.vo;

import java.util.List;

public class QueryResultDTO<T> {

    private List<T> list;

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
