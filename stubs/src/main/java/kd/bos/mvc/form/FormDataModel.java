// Stand-in for the platform class kd.bos.mvc.form.FormDataModel, written from this project's calls.
package kd.bos.mvc.form;

import java.util.function.Consumer;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** Data model of a dynamic form. */
public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(MainEntityType entityType, Consumer<PropertyChangedArgs> changeListener) {
        super(entityType, changeListener);
    }
}
