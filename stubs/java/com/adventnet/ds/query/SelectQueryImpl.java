// Stand-in for the product's persistence framework (outside code): every column of the tables read is selected.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table baseTable;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addSelectColumn(Column column) {
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public List<Join> getJoins() {
        return joins;
    }
}
