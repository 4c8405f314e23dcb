// Stand-in for the product's persistence framework (outside code): a read of a table with joins and criteria.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    Table getBaseTable();

    List<Join> getJoins();
}
