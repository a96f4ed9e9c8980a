// Stand-in for the platform class kd.bos.form.operatecol.OperationColItem, written from this project's calls.
package kd.bos.form.operatecol;

/** One link of an operation column cell. */
public class OperationColItem {

    private boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
