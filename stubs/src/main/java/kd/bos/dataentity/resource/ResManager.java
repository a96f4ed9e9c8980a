// Stand-in for the platform class kd.bos.dataentity.resource.ResManager, written from this project's calls.
package kd.bos.dataentity.resource;

/** Localised texts: the stand-in has one language, so a text is its given default. */
public class ResManager {

    private ResManager() {
    }

    /** The text, formatted with the arguments (String.format style) when any are given. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
