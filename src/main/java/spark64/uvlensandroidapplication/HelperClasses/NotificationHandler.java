/*
 * Builds and posts app notifications through a fluent chain, and also receives the broadcasts
 * those notifications trigger. A caller runs build() first, which sets the context, the id and a
 * fresh extras bundle and starts the builder. It may then call delay(), addAction() and
 * addExtra(), and it ends with send(). send() posts at once when the delay is under a second;
 * otherwise it schedules an alarm broadcast carrying the finished Notification, which onReceive()
 * later posts. onReceive() also handles a pressed action button and cancels that notification, and
 * the sunscreen reapply action schedules its own next reminder.
 */
package spark64.uvlensandroidapplication.HelperClasses;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import spark64.uvlensandroidapplication.Activities.MainActivity;
import spark64.uvlensandroidapplication.R;
import spark64.uvlensandroidapplication.S;
import spark64.uvlensandroidapplication.Services.NotificationReceiverService;

/**

 A handler for the ugliness that is notifications.
 It enables using simple fluent methods, and handling of actions


 */

public class NotificationHandler extends BroadcastReceiver {
    /**
     * Built by send() from the builder, then either posted directly or packed into the alarm
     * intent.
     */
    private Notification notification;

    private Context context;
    /**
     * Milliseconds to wait before posting; build() resets it to 0, and anything under 1000 means
     * post now.
     */
    private long delay;
    private NotificationCompat.Builder builder;
    /**
     * Stays null below API 26, where channels don't exist; on newer versions createChannel() sets
     * it once per instance.
     */
    private String channelId;
    private int id;
    private Bundle extras;

    void createChannel() {
        // Create the NotificationChannel, only on API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Registering a channel id that already exists keeps a single channel with that id
            // rather than adding a second one.
            this.channelId = "uv-lens-notification-channel";
            CharSequence name = this.context.getString(R.string.t_channel_name);
            String description = this.context.getString(R.string.t_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(this.channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = this.context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void unsetAlarm(Context context, int id) {
        // The action and request code match the alarm intent send() builds for the same id, and
        // extras play no part in PendingIntent matching, so this finds that alarm.
        Intent intent = new Intent(S.ActionStrings.NOTIFICATION_ALARM);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_ONE_SHOT);
        // cancel any pending alarm
        pendingIntent.cancel();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    public void actionReapplySunscreen(Context context, Bundle params) {

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = p.edit();

        int infoRemindInMinutes = params.getInt(S.Names.SUNSCREEN_TIME);
        // Example: 90 minutes gives now + 5,400,000 ms, which is stored as the time of the next
        // reminder.
        long nextTime = Calendar.getInstance().getTimeInMillis() + 60 * infoRemindInMinutes * 1000;//this is in milliseconds

        editor.putLong(S.Names.SUNSCREEN_TIME, nextTime);

        editor.apply();

        String contentTitle = context.getString(R.string.sunscreen_notification_title);
        String contentText = context.getString(R.string.sunscreen_notification_body);
        String actionTitle = context.getString(R.string.sunscreen_notification_reapply, infoRemindInMinutes, context.getResources().getQuantityString(R.plurals.minute_plural, infoRemindInMinutes));

        // The new reminder fires after the same interval and carries a reapply button with the
        // same params, so pressing that button runs this method again.
        build(context, contentTitle, contentText, S.IntentId.NOTIFY_SUNSCREEN)
                .delay(infoRemindInMinutes * 60 * 1000)
                .addAction(R.drawable.sunscreen, actionTitle, S.ActionStrings.SUNSCREEN_NOTIFICATION_REAPPLY, params)
                .send();

        // Broadcasts that the stored sunscreen time has changed.
        Intent intent = new Intent(S.ActionStrings.REFRESH_SUNSCREEN);
        context.sendBroadcast(intent);
    }

    /**
     * Must follow build(), since it uses the context, id and builder set there.
     */
    public NotificationHandler addAction(int icon, String title, String actionName, Bundle actionParams) {
        Intent broadcastIntent = new Intent(actionName);

        broadcastIntent.setAction(actionName);
        broadcastIntent.putExtra("params", actionParams);

        //add flags to specify what type of notification this is - an action, so change behaviour accordingly
        broadcastIntent.putExtra(S.Notifications.BROADCAST_TYPE, S.Notifications.TYPE_ACTION);
        broadcastIntent.putExtra(S.Notifications.ID_FIELD, this.id);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
        // action, so the button carries the latest params and notification id.
        PendingIntent pending_intentYes = PendingIntent.getBroadcast(this.context, 0, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // With icon -1 or a null title no button is added, although the intent is still created.
        if (icon != -1 && title != null) {
            NotificationCompat.Action actionYes = new NotificationCompat.Action.Builder(icon, title, pending_intentYes).build();
            builder.addAction(actionYes);
        }
        return this;
    }

    public NotificationHandler addExtra(String key, String value) {
        this.extras.putString(key, value);
        return this;
    }

    /**
     * Starts each chain and clears any delay and extras left from an earlier notification built
     * with this instance.
     */
    public NotificationHandler build(Context context, String contentTitle, String contentText, int id) {
        this.context = context;
        this.id = id;
        this.delay = 0;
        this.extras = new Bundle();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (this.channelId == null) {
                this.createChannel();
            }
        }
        this.builder = new NotificationCompat.Builder(this.context, this.channelId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // API 23 and later use the white logo tinted orange; older versions use the coloured logo.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            this.builder
                    .setSmallIcon(R.drawable.logo_white_square)
                    .setColor(this.context.getColor(R.color.uvlens_orange));
        } else {
            this.builder.setSmallIcon(R.drawable.logo_colour_square);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        return this;
    }

    public NotificationHandler delay(long delay) {
        this.delay = delay;
        return this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;

        if (null == intent) { return; }
        // Only intents built by send() or addAction() carry a broadcast type; all others are
        // ignored.
        if (!intent.hasExtra(S.Notifications.BROADCAST_TYPE)) { return; };

        switch(intent.getStringExtra(S.Notifications.BROADCAST_TYPE)) {
            case S.Notifications.TYPE_ALARM:
                NotificationReceiverService.firebaseAnalytics.logEvent(S.UVLensFirebase.Event.NOTIFICATION, new Bundle());
                //when you're set to go off at a certain time, get that notification and post it
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The Notification was built and packed into this intent when send() scheduled the
                // alarm; the id falls back to 0 if it is missing.
                Notification notification = intent.getParcelableExtra(S.Notifications.NOTIFICATION_FIELD);
                int id = intent.getIntExtra(S.Notifications.ID_FIELD, 0);
                mNotificationManager.notify(id, notification);
                break;

            case S.Notifications.TYPE_ACTION:
                action = intent.getAction();
                // An action that matches no case skips straight to cancelling the notification.
                switch(action) {
                    case S.ActionStrings.SUNSCREEN_NOTIFICATION_REAPPLY:
                        NotificationReceiverService.firebaseAnalytics.logEvent(S.UVLensFirebase.Event.NOTIFICATION_ACTION, new Bundle());
                        actionReapplySunscreen(context, intent.getBundleExtra("params"));
                        break;
                }
                NotificationManager mNotificationManager2 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the notification whose button was pressed, using the id that addAction
                // stored.
                mNotificationManager2.cancel(intent.getIntExtra(S.Notifications.ID_FIELD, 0));
                break;
        }
    }

    public void send() {
        // A tap opens the app's screen, also when the context is the receiver's and not an activity.
        Intent intent = new Intent(this.context, MainActivity.class);
        // put values in the intent for the receiver, before the PendingIntent copies it
        intent.putExtras(this.extras);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
        this.builder.setContentIntent(resultPendingIntent);
        this.notification = builder.build();
        this.notification.defaults |= Notification.DEFAULT_VIBRATE;
        this.notification.defaults |= Notification.DEFAULT_SOUND;
        // Example: a delay of 0 posts now, while 5,400,000 schedules an alarm 90 minutes ahead.
        if (this.delay < 1000) {
            NotificationManager mNotificationManager =
                    (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(this.id, this.notification);
        } else {
            Intent notificationIntent = new Intent(S.ActionStrings.NOTIFICATION_ALARM);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra(S.Notifications.BROADCAST_TYPE, S.Notifications.TYPE_ALARM);
            notificationIntent.putExtra(S.Notifications.ID_FIELD, this.id);
            notificationIntent.putExtra(S.Notifications.NOTIFICATION_FIELD, this.notification);
            // The id serves as the request code, which is how unsetAlarm finds this alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, this.id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            long futureInMillis = System.currentTimeMillis() + this.delay;
            AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

            // On API 23 and later the alarm can fire even during Doze idle; on 19 to 22 setExact
            // keeps it exact; set() is already exact on older versions.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
            }
        }
    }
}
