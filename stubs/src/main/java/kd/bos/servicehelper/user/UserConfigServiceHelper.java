// Stand-in for the platform class kd.bos.servicehelper.user.UserConfigServiceHelper, written from this project's calls.
package kd.bos.servicehelper.user;

import standin.Settings;

public class UserConfigServiceHelper {

    /** The user's stored setting (JSON text) under the key. */
    public static String getSetting(long userId, String settingKey) {
        return Settings.get(userId, settingKey);
    }
}
