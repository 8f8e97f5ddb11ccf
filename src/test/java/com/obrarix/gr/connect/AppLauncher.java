/*
 * A Robolectric test that runs the whole app the way a user would experience it. It filters stderr
 * and creates an AndroidHost. It registers a receiver that prints the radar broadcasts, then
 * builds the activity named by the launcher intent. The receiver is registered first so the
 * earliest broadcasts are caught. Each simulated second, host.runFor(1000) advances the clock,
 * then new text-to-speech lines are printed, along with any change in the notification count. At
 * the end it prints the stored row counts and draws the dashboard's decor view to a PNG.
 */
package com.obrarix.gr.connect;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.obrarix.gr.grlib.database.GRDataEvent;
import com.obrarix.gr.grlib.database.GRDataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.PrintStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android starts it, from its launcher intent, and lets it run for the simulated
 * seconds given as -Dseconds (default 180), printing what its user would see and hear. The
 * dashboard's last screen is written to target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        // Long.getLong reads a system property and falls back to 180 when it is absent or not a
        // number.
        long seconds = Long.getLong("seconds", 180);
        // Robolectric reports every broadcast it delivers on stderr; a user sees none of that.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new FilterOutputStream(err) {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                // Bytes are held until a newline, so each line is either dropped whole or passed
                // whole; each byte is taken as one char, which is enough for comparing the line's
                // start.
                line.append((char) b);
                if (b == '\n') {
                    if (!line.toString().startsWith("Intent = ")) {
                        err.print(line);
                    }
                    line.setLength(0);
                }
            }
        }, true));
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        // Frames, and so animations, wait for the clock like every other message, so that the
        // seconds printed are the app's own.
        ShadowChoreographer.setPaused(true);
        // An array so that the anonymous receiver can read the second the loop is on.
        final long[] clock = {0};
        app.registerReceiver(new BroadcastReceiver() {
            // Starts at -1 so that the first state received is printed; after that, only changes
            // are printed.
            private int warmUp = -1;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith("CALIBRATION_CHANGED")) {
                    int state = intent.getIntExtra("calibrationState", 0);
                    if (state != warmUp) {
                        say("warm-up lamps: " + state + " of 3");
                    }
                    warmUp = state;
                } else if (action.endsWith("BLIP_VISIBLE")) {
                    say("blip: " + ((GRDataEvent) intent.getParcelableExtra("grDataEvent")).formatBrief(context, 0));
                } else {
                    // Any other action prints as its last dotted part, lowercased with spaces:
                    // RADAR_STARTED becomes "radar started".
                    say(action.substring(action.lastIndexOf('.') + 1).toLowerCase().replace('_', ' '));
                }
            }

            private void say(String text) {
                System.out.printf("[%4ds] %s%n", clock[0], text);
            }
        }, filter("CALIBRATION_CHANGED", "BLIP_VISIBLE", "RADAR_STARTED", "RADAR_STOPPED"));

        // The activity class comes from the package's launcher entry, so the test starts whichever
        // activity the manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity dashboard = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Runs the services the dashboard asked for during setup, along with the main looper's
        // pending work.
        host.settle();

        // These remember how many lines and how many notifications have already been printed, so
        // each second prints only what is new.
        int spoken = 0;
        int notified = 0;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (clock[0] = 1; clock[0] <= seconds; clock[0]++) {
            host.runFor(1000);
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            List<String> said = shadowOf(tts).getSpokenTextList();
            for (; spoken < said.size(); spoken++) {
                System.out.printf("[%4ds] text-to-speech says: %s%n", clock[0], said.get(spoken));
            }
            // Printed only on a change: going from 0 to 1 prints "notifications showing: 1" once.
            int posted = shadowOf(notifications).getAllNotifications().size();
            if (posted != notified) {
                System.out.printf("[%4ds] notifications showing: %d%n", clock[0], posted);
                notified = posted;
            }
        }

        System.out.printf("sessions stored: %d, events stored: %d%n",
                count(app, GRDataProvider.sessionUri), count(app, GRDataProvider.eventUri));
        View screen = dashboard.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup() established.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/dashboard.png");
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            // Full actions are the library package plus the suffix, which is what the receiver's
            // endsWith checks match.
            filter.addAction("com.obrarix.gr.grlib." + action);
        }
        return filter;
    }

    private static int count(Context context, Uri uri) {
        // A query with all nulls returns every row under the URI; try-with-resources closes the
        // cursor.
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
