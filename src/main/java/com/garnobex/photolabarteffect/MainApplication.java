/*
 * Starts OneSignal push notifications at startup and opens a private preferences file held in
 * static fields. The static setLock and getLock use that file to store one string under the key
 * lock1. onCreate must run before either accessor is called, since both read the static fields it
 * assigns.
 */
package com.garnobex.photolabarteffect;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class MainApplication extends MultiDexApplication {

    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;

    @Override
    public void onCreate() {
        super.onCreate();
        // A failure during notification setup is swallowed, so the preferences below are still
        // opened.
        try {
            OneSignal.startInit(this).setNotificationOpenedHandler(new NotificationOpenListener()).a(true).init();
        } catch (Exception e) {

        }
        prefs = getSharedPreferences("DSLR Photo", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    private class NotificationOpenListener implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            try {
                OSNotificationAction.ActionType actionType = result.action.type;
                JSONObject data = result.notification.payload.additionalData;

                if (data != null) {
                    // optString with a null fallback returns null when the key is absent, so only
                    // a customkey that is present gets logged.
                    String customKey = data.optString("customkey", null);
                    if (customKey != null)
                        Log.i("OneSignalExample", "customkey set with value: " + customKey);
                }

                if (actionType == OSNotificationAction.ActionType.ActionTaken)
                    Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);

            } catch (Exception e) {

            }
        }
    }

    public static void setLock(String lock) {
        // commit writes to disk synchronously on the calling thread.
        prefsEditor.putString("lock1",lock).commit();
    }

    public static String getLock() {
        // Returns an empty string when no lock has been stored yet.
        String lock = prefs.getString("lock1","");
        return lock;
    }

}
