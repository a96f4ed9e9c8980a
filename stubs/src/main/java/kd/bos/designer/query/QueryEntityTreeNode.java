// Stand-in for the platform class kd.bos.designer.query.QueryEntityTreeNode, written from this project's calls.
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.List;

/** An entity joined into a query entity: its number, its alias in the query and the entities joined below it. */
public class QueryEntityTreeNode {

    private final String entityNumber;
    private final String entityAlias;
    private final List<QueryEntityTreeNode> childList = new ArrayList<>();

    public QueryEntityTreeNode(String entityNumber, String entityAlias) {
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public List<QueryEntityTreeNode> getChildList() {
        return childList;
    }
}
