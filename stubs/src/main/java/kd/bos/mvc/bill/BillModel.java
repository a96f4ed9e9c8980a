// Stand-in for the platform class kd.bos.mvc.bill.BillModel, written from this project's calls.
package kd.bos.mvc.bill;

import java.util.function.Consumer;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** Data model of a bill form. */
public class BillModel extends AbstractFormDataModel {

    public BillModel(MainEntityType entityType, Consumer<PropertyChangedArgs> changeListener) {
        super(entityType, changeListener);
    }
}
