// Stand-in for the platform class kd.hr.hbp.common.util.HRDynamicObjectUtils, written from this project's calls.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    /** Copies the value of every property of the source that the target also has. */
    public static void copy(DynamicObject source, DynamicObject target) {
        source.getDynamicObjectType().getProperties().forEach(prop -> {
            String name = prop.getName();
            if (target.containsProperty(name)) {
                target.set(name, source.get(name));
            }
        });
    }
}
