// Stand-in for the platform class kd.bos.servicehelper.MetadataServiceHelper, written from this project's calls.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Meta;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.entityType(entityNumber);
    }
}
