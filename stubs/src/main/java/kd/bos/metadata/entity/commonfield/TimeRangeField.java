// Stand-in for the platform class kd.bos.metadata.entity.commonfield.TimeRangeField, written from this project's calls.
package kd.bos.metadata.entity.commonfield;

/** A time range: two time fields edited as one. */
public class TimeRangeField extends Field<TimeRangeField> {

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
