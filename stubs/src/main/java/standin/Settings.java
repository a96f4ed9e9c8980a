// Stand-in engine: the user settings store behind UserConfigServiceHelper.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Settings {

    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    private Settings() {
    }

    /** Stores the setting; a null value removes it. */
    public static void put(long userId, String settingKey, String value) {
        if (value == null) {
            VALUES.remove(key(userId, settingKey));
        } else {
            VALUES.put(key(userId, settingKey), value);
        }
    }

    /** The stored setting, or null when none is stored. */
    public static String get(long userId, String settingKey) {
        return VALUES.get(key(userId, settingKey));
    }

    private static String key(long userId, String settingKey) {
        return userId + "/" + settingKey;
    }
}
