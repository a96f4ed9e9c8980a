// Stand-in for the platform class kd.bos.dataentity.entity.OrmLocaleValue, written from this project's calls.
package kd.bos.dataentity.entity;

/** The multi-language value a data entity holds for a multi-language field. */
public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }
}
