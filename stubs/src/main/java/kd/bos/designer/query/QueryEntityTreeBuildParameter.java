// Stand-in for the platform class kd.bos.designer.query.QueryEntityTreeBuildParameter, written from this project's calls.
package kd.bos.designer.query;

import java.util.List;

import kd.bos.entity.MainEntityType;

/** What a field tree is built from: the main entity type, optional query entities and display options. */
public class QueryEntityTreeBuildParameter {

    private final MainEntityType mainType;
    private List<QueryEntityTreeNode> queryEntityList;
    private boolean dynamicText;
    private boolean includePKField = true;

    public QueryEntityTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public List<QueryEntityTreeNode> getQueryEntityList() {
        return queryEntityList;
    }

    public boolean isDynamicText() {
        return dynamicText;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
