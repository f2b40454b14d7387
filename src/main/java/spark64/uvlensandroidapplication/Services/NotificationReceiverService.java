/*
 * Runs as a started, sticky service that keeps a NotificationHandler broadcast receiver registered
 * for the notification-alarm and sunscreen-reapply actions while it lives. It also publishes a
 * FirebaseAnalytics instance through a static field when it is created.
 */
package spark64.uvlensandroidapplication.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.google.firebase.analytics.FirebaseAnalytics;

import spark64.uvlensandroidapplication.HelperClasses.NotificationHandler;
import spark64.uvlensandroidapplication.S;

public class NotificationReceiverService extends Service {

    /**
     * Null until onCreate has run in this process.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    private BroadcastReceiver receiver;

    public NotificationReceiverService() {
        super();
    }

    /**
     * This two-argument call resolves to Context.registerReceiver, not to this private method.
     */
    private void registerReceiver() {
        receiver = new NotificationHandler();
        IntentFilter filter = new IntentFilter(S.ActionStrings.NOTIFICATION_ALARM);
        filter.addAction(S.ActionStrings.SUNSCREEN_NOTIFICATION_REAPPLY);
        registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed, which runs onCreate again
        // and registers a new receiver.
        return START_STICKY;
    }
}
