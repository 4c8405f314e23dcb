/*
 * Gives one eagerly created shared instance through which callers write to the store, read a
 * table, get the current user transaction and load messages. Writes go straight to Persistence,
 * while reads go through DataAccessUtil.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

/**
 * Writes to the store, and gives the transaction and the messages of a request.
 */
public class ResourcesUtil {
    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a new, empty DataObject that callers fill with rows before passing it to add or
     * update.
     */
    public DataObject constructDataObject() {
        return new DataObject();
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return Persistence.getInstance().add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return Persistence.getInstance().update(dataObject);
    }

    /**
     * Returns the count of rows changed, which GlobalConfigUtil passes back to its own callers.
     */
    public int update(UpdateQueryImpl query) {
        return Persistence.getInstance().update(query);
    }

    public int delete(Criteria criteria) {
        return Persistence.getInstance().delete(criteria);
    }

    public DataObject get(String tableName, Criteria criteria) {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    public UserTransaction getUserTransaction() {
        return Persistence.getInstance().getUserTransaction();
    }

    /**
     * Uses the locale the request reports; if no bundle matches that locale exactly,
     * ResourceBundle falls back to less specific bundles.
     */
    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        return ResourceBundle.getBundle("ApplicationResources", request.getLocale());
    }
}
