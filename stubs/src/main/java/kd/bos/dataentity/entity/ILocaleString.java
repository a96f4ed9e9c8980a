// Stand-in for the platform class kd.bos.dataentity.entity.ILocaleString, written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.Map;

/** A multi-language text: language number (zh_CN, en_US, ...) to text. */
public interface ILocaleString extends Map<String, String> {

    /** The text of the current language. */
    String getLocaleValue();

    /** Sets the text of the current language. */
    void setLocaleValue(String value);
}
