// Stand-in for the platform class kd.hr.hies.business.DataTypeHelper, written from this project's calls.
package kd.hr.hies.business;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataTypeHelper {

    /** Turns a stored value of the field into its display text for a code-table sheet. */
    public String formatValidate(String field, String value, IDataEntityProperty prop, Map<String, String> marks) {
        throw new UnsupportedOperationException("DataTypeHelper.formatValidate");
    }
}
