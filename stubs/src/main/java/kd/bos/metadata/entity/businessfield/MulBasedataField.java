// Stand-in for the platform class kd.bos.metadata.entity.businessfield.MulBasedataField, written from this project's calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/** The design metadata of a multi-select base data field. */
public class MulBasedataField extends Field<MulBasedataField> {
}
