// Stand-in for the OneSignal push SDK (not served): keeps the app's notification-opened handler
// so an opened notification can be handed to it with openNotification.
package com.onesignal;

import android.content.Context;

public final class OneSignal {
    private static NotificationOpenedHandler openedHandler;

    private OneSignal() {
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** Delivers an opened notification to the handler kept by init(), if any. */
    public static void openNotification(OSNotificationOpenResult result) {
        NotificationOpenedHandler handler = openedHandler;
        if (handler != null) {
            handler.notificationOpened(result);
        }
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder a(boolean flag) {
            return this;
        }

        /**
         * Only keeps the handler; the SDK's init also starts its service and registers the device
         * for push.
         */
        public void init() {
            openedHandler = handler;
        }
    }
}
