// Stand-in for the platform class kd.bos.inte.api.EnabledLang, written from this project's calls.
package kd.bos.inte.api;

/** A language enabled for multi-language text: its number (e.g. zh_CN) and display name. */
public class EnabledLang {

    public String number;
    public String name;

    public String getNumber() {
        return number;
    }
}
