/*
 * Subclass of EntryImptBillData that adds no fields; only its type differs.
 */
package kd.hrmp.hies.multientry.common.dto;

public class EntryEndDataPackage extends EntryImptBillData {
    private static final long serialVersionUID = 3880554051307322713L;

}
