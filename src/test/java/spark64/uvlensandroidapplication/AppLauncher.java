package spark64.uvlensandroidapplication;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import spark64.uvlensandroidapplication.Activities.MainActivity;
import weatherdata.UVServer;

/**
 * The host's part of a start, run by the README's start command: it launches MainActivity under
 * Robolectric as the launcher would and prints the texts the screen shows. The UV server
 * replacement runs beside it on a free port, and uvlens.api points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        UVServer server = new UVServer(0);
        server.start();
        System.setProperty("uvlens.api", "http://127.0.0.1:" + server.getPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        Thread.sleep(3000);
        TestSupport.idle();
        System.out.println("=== " + activity.getString(R.string.app_name) + " ===");
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println((view.isClickable() ? "[" : "") + ((TextView) view).getText()
                    + (view.isClickable() ? "]" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
