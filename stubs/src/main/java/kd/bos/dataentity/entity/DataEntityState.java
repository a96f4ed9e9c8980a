// Stand-in for the platform class kd.bos.dataentity.entity.DataEntityState, written from this project's calls.
package kd.bos.dataentity.entity;

/** The state flags of a data entity: loaded from the database or new, changed by business code. */
public class DataEntityState {

    private boolean fromDatabase;
    private boolean bizChanged;
    private long[] bizChangeFlags = new long[0];

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public void setBizChangeFlags(long[] bizChangeFlags) {
        this.bizChangeFlags = bizChangeFlags;
    }
}
