// Stand-in for the platform class kd.bos.form.IClientViewProxy, written from this project's calls.
package kd.bos.form;

import kd.bos.form.control.EntryState;

/** The client side of a view: actions queued for the client and the state the client reports back. */
public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    EntryState getEntryState(String entryKey);
}
