// Stand-in for the platform class kd.bos.form.control.TreeState, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

/** The state of a tree view reported by the client: the checked node ids. */
public class TreeState {

    private List<String> checkedNodeIds = new ArrayList<>();

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }
}
