package com.sylazo.mobile.android.qgroups;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    private String TAG = "GcmIntentService";


    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; send errors and deleted
             * messages are ignored, only regular messages are handled.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

                // When the app is on top, the message goes out as an in-app broadcast instead of a
                // status bar notification.
                if (isForeground("com.sylazo.mobile.android.qgroups")) {
                    Log.i(TAG, "devuser: foreground app");

                    Intent broadcastIntent = new Intent(HomeTabActivity.NOTIFICATION_ACTION);
                    // Only this app's receivers get the message text.
                    broadcastIntent.setPackage(getPackageName());
                    // A missing "message" extra becomes an empty string.
                    broadcastIntent.putExtra(HomeTabActivity.PUSH_NOTIFICATION_MESSAGE_KEY, extras.getString("message", ""));
                    sendBroadcast(broadcastIntent);

                } else {

                    Log.i(TAG, "not in foreground");

                    sendNotification(extras);
                }

                Log.i(TAG, "Received: " + extras.toString());

            }
        } else {
            Log.i(TAG, "empty extras");
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Compares the package of the top activity of the most recent task with the given name, and
     * asks that this process be in the foreground too: newer platforms list only the app's own
     * tasks, also while it is in the background. No task listed means the app is not in front.
     */
    public boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
        if (runningTaskInfo.isEmpty()) {
            return false;
        }
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);

        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        return componentInfo.getPackageName().equals(myPackage)
                && myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle bundle) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        String actualMessage = bundle.getString("message", "");
        Intent intent = new Intent(this, HomeTabActivity.class);
        intent.putExtra(HomeTabActivity.PUSH_NOTIFICATION_MESSAGE_KEY, actualMessage);
        // CLEAR_TOP reuses an existing home activity in the task rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT means each new push replaces the extras of the
        // pending intent, so the tap opens the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher1)
                        .setContentTitle("Q Groups")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(actualMessage))
                        .setAutoCancel(true)
                        .setContentText(actualMessage);
        Log.e("", "gcmpush: " + bundle.toString());
        Log.e("", "gcmpush: " + actualMessage);
        mBuilder.setContentIntent(contentIntent);
        // A fixed id means each push replaces the previous notification instead of adding another.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }
}
