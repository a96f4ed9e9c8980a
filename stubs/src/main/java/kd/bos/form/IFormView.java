// Stand-in for the platform class kd.bos.form.IFormView, written from this project's calls.
package kd.bos.form;

import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** A shown form: its model, controls, page cache, show parameter and the actions it sends to the client. */
public interface IFormView {

    IDataModel getModel();

    String getPageId();

    String getEntityId();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    /** The view of another page of the same session, by its page id. */
    IFormView getView(String pageId);

    <T extends Control> T getControl(String key);

    Control getRootControl();

    void createControlIndex(List<Control> controls);

    <T> T getService(Class<T> serviceClass);

    void setStatus(OperationStatus status);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView(String key);

    void updateView(String key, int rowIndex);

    /** Sends the pending client actions of another view along with this view's response. */
    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, Object confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void returnDataToParent(Object data);

    void close();

    void download(String url);
}
