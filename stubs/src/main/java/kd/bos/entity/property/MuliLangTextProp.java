// Stand-in for the platform class kd.bos.entity.property.MuliLangTextProp, written from this project's calls.
package kd.bos.entity.property;

/** A multi-language text field. */
public class MuliLangTextProp extends TextProp {
}
