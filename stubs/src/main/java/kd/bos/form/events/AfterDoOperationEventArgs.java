// Stand-in for the platform class kd.bos.form.events.AfterDoOperationEventArgs, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

/** An operation (the source) that has run. */
public class AfterDoOperationEventArgs extends EventObject {

    private final String operateKey;

    public AfterDoOperationEventArgs(Object source, String operateKey) {
        super(source);
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
