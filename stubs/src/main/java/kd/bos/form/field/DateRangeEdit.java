// Stand-in for the platform class kd.bos.form.field.DateRangeEdit, written from this project's calls.
package kd.bos.form.field;

/** The editor of a date range: one control over a start field and an end field. */
public class DateRangeEdit extends FieldEdit {

    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }
}
