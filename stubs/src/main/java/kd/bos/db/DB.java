// Stand-in for the platform class kd.bos.db.DB, written from this project's calls.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import standin.Rows;
import standin.Store;

/**
 * Plain SQL over the in-memory store. Only "select col, ... from table" is read: the table is the
 * one some entity's metadata names ("table" of the entity or of one of its entries); columns fid
 * (the entity row's id), fentryid and fseq (the entry row's id and seq).
 */
public class DB {

    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)\\s*;?\\s*");

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        Matcher m = SELECT.matcher(sql == null ? "" : sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("DB.queryDataSet cannot run: " + sql);
        }
        String table = m.group(2);
        String[] owner = Store.entityOfTable(table);
        if (owner == null) {
            throw new IllegalArgumentException("No entity metadata names the table " + table);
        }
        DynamicObjectType type = new DynamicObjectType(table);
        List<String> cols = new ArrayList<>();
        for (String col : m.group(1).split(",")) {
            String name = col.trim().toLowerCase(Locale.ROOT);
            if (!name.equals("fid") && !(owner[1] != null && (name.equals("fentryid") || name.equals("fseq")))) {
                throw new UnsupportedOperationException("DB.queryDataSet cannot read the column " + col.trim() + " of " + table);
            }
            cols.add(name);
            type.registerProperty(new DynamicSimpleProperty(name));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : Store.query(owner[0])) {
            if (owner[1] == null) {
                rows.add(row(type, cols, obj, null));
            } else {
                for (DynamicObject entryRow : obj.getDynamicObjectCollection(owner[1])) {
                    rows.add(row(type, cols, obj, entryRow));
                }
            }
        }
        return new Rows(rows);
    }

    private static DynamicObject row(DynamicObjectType type, List<String> cols, DynamicObject obj, DynamicObject entryRow) {
        DynamicObject row = new DynamicObject(type);
        for (String col : cols) {
            Object v = col.equals("fid") ? obj.getPkValue() : col.equals("fentryid") ? entryRow.getPkValue() : entryRow.get("seq");
            row.set(col, v);
        }
        return row;
    }
}
