/*
 * Reads go through one shared instance to Persistence. The single-table form wraps its name in a
 * one-element list and hands off to the list form, while a prepared SelectQuery goes straight
 * through.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.Collections;
import java.util.List;

/**
 * Reads rows from the store; a null criteria reads every row.
 */
public class DataAccessUtil {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(String tableName, Criteria criteria) {
        return get(Collections.singletonList(tableName), criteria);
    }

    public DataObject get(List tableNames, Criteria criteria) {
        return Persistence.getInstance().get(tableNames, criteria);
    }

    public DataObject get(SelectQuery query) {
        return Persistence.getInstance().get(query);
    }
}
