// Stand-in for the support library's NotificationCompat: a Builder over the framework's
// Notification.Builder, with only the setters the app calls.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public final class NotificationCompat {
    public static final String CATEGORY_SERVICE = "service";

    private NotificationCompat() {
    }

    public static class Builder {
        private final Notification.Builder builder;

        /** The channel id is used from API 26 (O), where notifications need a channel. */
        @SuppressWarnings("deprecation")
        public Builder(Context context, String channelId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /**
         * This stub passes the category straight to the framework's setCategory, which exists only
         * from API 21 (Lollipop); the support library's builder makes no such call below that
         * level.
         */
        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
