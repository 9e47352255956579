// Stand-in for the OneSignal push SDK (not served): an opened notification and the action taken.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
