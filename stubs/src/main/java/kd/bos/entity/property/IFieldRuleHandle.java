// Stand-in for the platform class kd.bos.entity.property.IFieldRuleHandle, written from this project's calls.
package kd.bos.entity.property;

/** A field that may carry a condition under which it is must-input. */
public interface IFieldRuleHandle {

    /** The must-input condition, or null when the field has none. */
    String getMustInputCondition();
}
