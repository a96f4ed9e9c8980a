/*
 * Adds nothing to EntryImptBillData, so callers can tell it apart only by class.
 */
package kd.hrmp.hies.multientry.common.dto;

public class EntryFinishedDataPackage extends EntryImptBillData {
    private static final long serialVersionUID = 3880554051307322713L;

}
