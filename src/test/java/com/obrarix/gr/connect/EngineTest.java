/*
 * Tests the radar engine through the app. They start RadarManager's service via the host, feed
 * motion by writing MotionTracker fields and running GRLibActionService actions, and check
 * broadcasts, provider rows, dashboard and widget views, notifications, speech, location and share
 * intents. Before each test a receiver records six engine broadcasts, each with its uptime, into
 * two lists that share indexes. count, calibrationStates and speak read those lists. Nearly every
 * step ends with host.settle() so that queued service and broadcast work has run before the next
 * assertion. radar() always returns the process-wide RadarManager, so helpers and tests share its
 * motion tracker and calibration state.
 */
package com.obrarix.gr.connect;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrarix.gr.connect.fragments.RadarFragment;
import com.obrarix.gr.connect.views.HistoryGraph;
import com.obrarix.gr.connect.widget.GRAppWidgetProvider;
import com.obrarix.gr.grlib.GRLibActionService;
import com.obrarix.gr.grlib.GRLibService;
import com.obrarix.gr.grlib.Ghost;
import com.obrarix.gr.grlib.LocationTracker;
import com.obrarix.gr.grlib.MotionTracker;
import com.obrarix.gr.grlib.RadarManager;
import com.obrarix.gr.grlib.SensitivitySettings;
import com.obrarix.gr.grlib.database.GRDataEvent;
import com.obrarix.gr.grlib.database.GRDataManager;
import com.obrarix.gr.grlib.database.GRDataProvider;
import com.obrarix.gr.grlib.database.GRDataSession;
import com.obrarix.gr.grlib.database.PinchZoomHandler;
import com.obrarix.gr.grlib.database.ShareTextFormatter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EngineTest extends AppTest {
    /**
     * Prefix of every engine action name. Actions are matched exactly, spelling included.
     */
    private static final String GR = "com.obrarix.gr.grlib.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both lists grow together in the receiver, so times.get(i) is the uptime at which
     * broadcasts.get(i) arrived.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();

    @Before
    public void listen() {
        // Only these six actions are recorded. Tests that need other actions, such as BLIP_LOST,
        // register their own receivers.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"RADAR_STARTED", "RADAR_STOPPED", "CALIBRATION_CHANGED",
                "DISPLAY_UPDATE", "WORD_SPOKEN", "QUCK_MOVEMENT"}) {
            filter.addAction(GR + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                times.add(SystemClock.uptimeMillis());
            }
        }, filter);
    }

    /**
     * commit() writes synchronously, so the value is in place before the next engine call reads
     * it.
     */
    private void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    private static RadarManager radar() {
        return RadarManager.getInstance();
    }

    private void startRadar() {
        RadarManager.sendStartAction();
        host.settle();
    }

    private ActivityController<DashboardActivity> dashboard() {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        host.settle();
        return controller;
    }

    /** Runs one GRLibActionService action as the heartbeat sends it. */
    private void action(int action) {
        app.startService(new Intent(app, GRLibActionService.class).putExtra("action", action));
        host.settle();
    }

    private static void setMotion(float x, float y, float z) {
        // Writes the velocities straight into the running manager's motion tracker and sets every
        // maximum to 1. Each velocity is therefore also its fraction of the maximum, for example
        // 0.5 of 1.
        MotionTracker motion = radar().radar;
        motion.velocityX = x;
        motion.velocityY = y;
        motion.velocityZ = z;
        motion.maxVelocityX = motion.maxVelocityY = motion.maxVelocityZ = 1;
    }

    /**
     * Sets the motion to the given fraction of the word map and runs the heartbeat's word action;
     * returns the word spoken, or null. A slot holding word index 0 names no row (ids start at 1),
     * so a silent slot is retried once next to it.
     */
    private String speak(float fraction) {
        // Tries the given fraction and then one 0.01 higher. For 0.5 that is 0.5 and 0.51; the
        // next value, 0.52, is past the 0.515 bound. When the word count rises, the inner loop
        // walks the list backwards and returns the newest WORD_SPOKEN event's content. That loop
        // always finds one, because the count only rises when such a broadcast was added. Null
        // means both tries stayed silent.
        for (float f = fraction; f < fraction + 0.015f; f += 0.01f) {
            setMotion(f, 0, 0);
            int before = count("WORD_SPOKEN");
            action(2);
            for (int i = broadcasts.size() - 1; count("WORD_SPOKEN") > before; i--) {
                if (broadcasts.get(i).getAction().equals(GR + "WORD_SPOKEN")) {
                    return ((GRDataEvent) broadcasts.get(i).getParcelableExtra("grDataEvent")).getContent();
                }
            }
        }
        return null;
    }

    /** Another app on the device, which holds none of this app's permissions. */
    private Context otherApp() throws PackageManager.NameNotFoundException {
        // Installing the package in the shadow PackageManager makes createPackageContext succeed
        // for it.
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        return app.createPackageContext(other.packageName, 0);
    }

    /**
     * Counts the recorded broadcasts with the given action.
     */
    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(GR + action)) {
                n++;
            }
        }
        return n;
    }

    /** The warm-up states broadcast so far; their times are added to the given list. */
    private List<Integer> calibrationStates(List<Long> at) {
        List<Integer> states = new ArrayList<>();
        for (int i = 0; i < broadcasts.size(); i++) {
            if (broadcasts.get(i).getAction().equals(GR + "CALIBRATION_CHANGED")) {
                states.add(broadcasts.get(i).getIntExtra("calibrationState", -1));
                at.add(times.get(i));
            }
        }
        return states;
    }

    /**
     * Returns every notification currently posted and not cancelled.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Checks that the helper wraps the share in a chooser, then returns the inner intent that a
     * test inspects. "HEAD" and "FOOT" are the header and footer the text must begin and end with.
     */
    private Intent shared(ShareTextFormatter item) {
        Intent chooser = PinchZoomHandler.createShareIntent(app, item, "HEAD", "FOOT");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * With no arguments, selectionArgs is passed as null rather than as an empty array.
     */
    private int rows(Uri uri, String where, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    /** The column of the newest matching row. */
    private String value(Uri uri, String column, String where) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, where, null, "_id DESC")) {
            // Rows come newest first, so moveToFirst reaches the latest; an empty result gives
            // null.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * The newest session's startDate. The test fails if there is no session.
     */
    private long sessionStart() {
        try (Cursor c = app.getContentResolver().query(GRDataProvider.sessionUri, new String[] {"startDate"}, null, null, "_id DESC")) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /**
     * Like value(), but it reads a double and fails the test if there is no row.
     */
    private double number(Uri uri, String column, String where) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, where, null, "_id DESC")) {
            assertTrue(c.moveToFirst());
            return c.getDouble(0);
        }
    }

    /**
     * Joins the newest event's latitude and longitude with a space. Double formatting gives "0.0
     * 0.0" for an event stored without a location.
     */
    private String lastEventPlace() {
        return number(GRDataProvider.eventUri, "latitude", null) + " " + number(GRDataProvider.eventUri, "longitude", null);
    }

    /**
     * Writes a one-byte file of that name under the app's files directory, replacing any earlier
     * one, and returns its path.
     */
    private String file(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file.getPath();
    }

    private static Location fix(String provider, double latitude, double longitude, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Counts the children tagged "BLIP"; other children of the frame are skipped.
     */
    private static int blipCount(ViewGroup frame) {
        int n = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if ("BLIP".equals(frame.getChildAt(i).getTag())) {
                n++;
            }
        }
        return n;
    }

    private static String text(Object parent, int id) {
        // The parent must be a View or an Activity; anything else fails the cast.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Job 2: the radar starts a session, fills the vocabulary, warms up through three lamps, stops and restarts. */
    @Test
    public void radarStartsWarmsUpStopsAndRestarts() {
        RadarManager.sendStartAction();
        host.settle();
        assertNotNull(host.service(GRLibService.class));
        assertEquals(1, rows(GRDataProvider.sessionUri, null));
        // The vocabulary holds 2961 words, and the one behind resource name w2960 is stored
        // upper-cased.
        assertEquals(2961, rows(GRDataProvider.vocabularyUri, null));
        int last = app.getResources().getIdentifier("w2960", "string", app.getPackageName());
        assertEquals(1, rows(GRDataProvider.vocabularyUri, "word=?", app.getString(last).toUpperCase()));

        MotionTracker motion = radar().radar;
        float x = motion.posX, y = motion.posY, z = motion.posZ;
        action(4);
        assertEquals(1, Math.abs(motion.posX - x), 0); // every sample steps each position by one
        assertEquals(1, Math.abs(motion.posY - y), 0);
        assertEquals(1, Math.abs(motion.posZ - z), 0);

        // the first lamp after 3000 ticks, each of the others at most 6000 ticks later
        for (int s = 0; s < 1600 && radar().getCalibrationState() < 3; s += 10) {
            host.runFor(10_000);
        }
        List<Long> lamps = new ArrayList<>();
        assertEquals(Arrays.asList(0, 1, 2, 3), calibrationStates(lamps));
        // The long difference is compared as a double with a delta of 100, so 300,100 to 300,300
        // ms between the first two states passes.
        assertEquals(300_200, lamps.get(1) - lamps.get(0), 100);
        assertTrue(lamps.get(2) - lamps.get(1) <= 600_100 && lamps.get(3) - lamps.get(2) <= 600_100);
        int updates = count("DISPLAY_UPDATE");
        // More than 100 display updates must have been broadcast during warm-up.
        assertTrue(updates > 100);

        radar().stopRadar();
        host.settle();
        assertNull(host.service(GRLibService.class));
        // Stopping resets the calibration state to 0, and the next 5 s add no display updates.
        assertEquals(0, radar().getCalibrationState());
        host.runFor(5_000);
        assertEquals(updates, count("DISPLAY_UPDATE"));

        RadarManager.sendStartAction();
        host.settle();
        host.runFor(5_000);
        assertNotNull(host.service(GRLibService.class));
        // A restart opens a second session but must not fill the vocabulary again.
        assertEquals(2, rows(GRDataProvider.sessionUri, null));
        assertEquals(2961, rows(GRDataProvider.vocabularyUri, null));
        assertTrue(count("DISPLAY_UPDATE") > updates);
    }

    /** Job 2: every third sample of a ghost shows its blip, lost when the ghost times out. */
    @Test
    public void everyThirdSampleOfAGhostShowsItsBlipUntilItTimesOut() {
        SensitivitySettings.getInstance(app).setValue(4, 0f); // a single ghost
        startRadar();
        // Across the three samples the largest axes are x at 0.5, y at 0.25 and z at 0.6. No type
        // 2 row may exist after only two of them.
        setMotion(0.5f, 0, 0);
        radar().processMotion();
        setMotion(0, 0.25f, 0);
        radar().processMotion();
        setMotion(0, 0, 0.6f);
        host.settle();
        assertEquals(0, rows(GRDataProvider.eventUri, "type=2"));
        radar().processMotion();
        host.settle();
        // speed, heading (a quarter turn) and level from the largest axis of each sample
        assertEquals("2|0.5|" + (float) (Math.PI / 2), value(GRDataProvider.eventUri, "data", "type=2"));

        List<Intent> lost = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lost.add(intent);
            }
        }, new IntentFilter(GR + "BLIP_LOST"));
        // A tick right after the blip loses nothing. After 6.1 s of clock time the same tick sends
        // one BLIP_LOST for ghost 0.
        radar().tickGhosts();
        host.settle();
        assertTrue(lost.isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofMillis(6_100));
        radar().tickGhosts();
        host.settle();
        assertEquals(1, lost.size());
        assertEquals(0, lost.get(0).getIntExtra("blipID", -1));

        // A ghost that was marked pending and then cleared must send no BLIP_LOST when it expires,
        // so the count stays at 1.
        Ghost cleared = new Ghost(radar(), 1);
        cleared.markPending(true);
        cleared.markPending(false);
        ShadowSystemClock.advanceBy(Duration.ofMillis(6_100));
        cleared.expire();
        host.settle();
        assertEquals(1, lost.size());
    }

    /** Job 2: motion is sampled also where the digits are not Latin. */
    @Test
    public void motionIsSampledWhereDigitsAreNotLatin() {
        Locale locale = Locale.getDefault();
        // Locale.setDefault is JVM-wide, so the finally block puts back the saved locale for the
        // tests that follow.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            startRadar();
            float x = radar().radar.posX;
            action(4);
            assertEquals(1, Math.abs(radar().radar.posX - x), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Job 2: motion under a tenth on every axis is no movement. */
    @Test
    public void motionUnderATenthOnEveryAxisIsIgnored() {
        startRadar();
        // Each axis has a magnitude of 0.09, under a tenth, so there is no movement. A single axis
        // at -0.2 counts, which shows the sign is ignored.
        setMotion(0.09f, -0.09f, 0.09f);
        radar().processMotion();
        host.settle();
        assertEquals(0, count("QUCK_MOVEMENT"));
        setMotion(0, -0.2f, 0);
        radar().processMotion();
        host.settle();
        assertEquals(1, count("QUCK_MOVEMENT"));
    }

    /** Job 15: a sensitivity change leaves a stopped radar stopped. */
    @Test
    public void sensitivityChangeLeavesAStoppedRadarStopped() {
        // Changing a setting while the radar has never started must not start the service or open
        // a session.
        SensitivitySettings.getInstance(null).setValue(0, 3f);
        host.settle();
        assertNull(host.service(GRLibService.class));
        assertEquals(0, rows(GRDataProvider.sessionUri, null));
    }

    /** Job 3: a spoken word is stored, said and shown, notified while the dashboard is away, and replayed by the header. */
    @Test
    public void spokenWordIsStoredSaidShownAndNotifiedWhileTheDashboardIsAway() throws PackageManager.NameNotFoundException {
        ActivityController<DashboardActivity> dashboard = dashboard();
        DashboardActivity activity = dashboard.get();
        // While the dashboard is shown, "pref_notifications_needed" reads false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_notifications_needed", true));

        String word = speak(0.5f);
        assertEquals(1, rows(GRDataProvider.eventUri, "type=1 AND data=?", word));
        // The last TextToSpeech instance must have said exactly the one stored word.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Arrays.asList(word), shadowOf(tts).getSpokenTextList());
        assertEquals(word, text(activity, R.id.LastWordWord));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SpeakerOnImageView).getVisibility());
        assertTrue(notifications().isEmpty());

        dashboard.pause();
        // Pausing the dashboard sets the preference. The next word then posts one notification
        // whose lines hold both words.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_notifications_needed", false));
        String second = speak(0.6f);
        assertEquals(1, notifications().size());
        String lines = Arrays.toString(notifications().get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertTrue(lines, lines.contains(word) && lines.contains(second));

        dashboard.resume();
        host.settle();
        // Coming back to the dashboard removes the notification.
        assertTrue(notifications().isEmpty());

        // The header replays the last word on the banner.
        radar().stopRadar();
        host.settle();
        // The last WORD_SPOKEN recorded is the word the header must show again.
        String last = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(GR + "WORD_SPOKEN")) {
                last = ((GRDataEvent) intent.getParcelableExtra("grDataEvent")).getContent();
            }
        }
        ((TextView) activity.findViewById(R.id.LastWordWord)).setText("");
        activity.findViewById(R.id.DashboardHeader).performClick();
        host.settle();
        assertEquals(last, text(activity, R.id.LastWordWord));

        otherApp().sendBroadcast(new Intent(GR + "WORD_SPOKEN")); // ignored: only this app may send it
        host.settle();
        assertEquals(last, text(activity, R.id.LastWordWord));
    }

    /** Job 3: silent mode stores the word without saying it. */
    @Test
    public void silentModeStoresTheWordWithoutSayingIt() {
        // The preference is set before the dashboard launches. The word is still stored, but
        // nothing is spoken.
        pref("pref_silent_mode", true);
        dashboard();
        String word = speak(0.5f);
        assertEquals(1, rows(GRDataProvider.eventUri, "type=1 AND data=?", word));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().isEmpty());
    }

    /** Job 3: without speech during warm-up, words wait for the last lamp. */
    @Test
    public void withoutSpeakingDuringWarmUpWordsWaitForTheLastLamp() {
        pref("pref_speak_during_warmup", false);
        startRadar();
        // At state 2 with warm-up speech off, speak() stays silent on both tries and no event of
        // any type is stored. At state 3 a word is spoken and stored.
        radar().setCalibrationState(2);
        assertNull(speak(0.5f));
        assertEquals(0, rows(GRDataProvider.eventUri, null));
        radar().setCalibrationState(3);
        assertNotNull(speak(0.5f));
        assertEquals(1, rows(GRDataProvider.eventUri, "type=1"));
    }

    /** Job 4: the radar console sweeps, shows and drops blips, and long press opens the fullscreen radar. */
    @Test
    public void radarConsoleSweepsShowsAndDropsBlipsAndOpensFullscreen() {
        DashboardActivity activity = dashboard().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RadarSweepFrame).getVisibility());
        ViewGroup blips = activity.findViewById(R.id.RadarBlipFrame);

        // BLIP_VISIBLE for ghost 4 adds one blip view. BLIP_LOST with blipID 4 removes it again,
        // so the id must match.
        app.sendBroadcast(new Intent(GR + "BLIP_VISIBLE").putExtra("blipObject", ghost(4, 2, 0.5f, 1f)));
        host.settle();
        assertEquals(1, blipCount(blips));
        app.sendBroadcast(new Intent(GR + "BLIP_LOST").putExtra("blipID", 4));
        host.settle();
        assertEquals(0, blipCount(blips));
        radar().stopRadar();
        host.settle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.RadarSweepFrame).getVisibility());
        // The radar is started again so that the fullscreen screen opened next finds it running.
        RadarManager.sendStartAction();
        host.settle();

        // performLongClick returns true only when a listener handled the long press.
        assertTrue(activity.findViewById(R.id.RadarOverlay).performLongClick());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenRadarActivity.class.getName(), opened.getComponent().getClassName());
        // The fullscreen activity is built from the started intent itself, so it gets whatever
        // extras the dashboard put in.
        FullscreenRadarActivity fullscreen = Robolectric.buildActivity(FullscreenRadarActivity.class, opened).setup().get();
        host.settle();
        assertEquals(View.VISIBLE, fullscreen.findViewById(R.id.RadarSweepFrame).getVisibility());
        app.sendBroadcast(new Intent(GR + "BLIP_VISIBLE").putExtra("blipObject", ghost(7, 0, 0.3f, 2f)));
        host.settle();
        assertEquals(1, blipCount(fullscreen.findViewById(R.id.RadarBlipFrame)));

        // The drawable id given to newInstance becomes the overlay image of the new fragment,
        // which is added to the activity's content view.
        RadarFragment other = RadarFragment.newInstance(R.drawable.ic_launcher);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, other).commit();
        host.settle();
        ImageView overlay = other.getView().findViewById(R.id.RadarOverlay);
        assertEquals(R.drawable.ic_launcher, shadowOf(overlay.getDrawable()).getCreatedFromResId());
    }

    /** Job 5: the vox console shows the readings, scrolls its letters and redraws its graph. */
    @Test
    public void voxConsoleShowsPositionsAndScrollsLetters() {
        DashboardActivity activity = dashboard().get();
        HistoryGraph graph = activity.findViewById(R.id.VoxHistoryGraph);
        // The invalidation flag is cleared so that only redraws during the next 3 s count.
        shadowOf(graph).clearWasInvalidated();
        host.runFor(3_000);
        assertTrue(count("DISPLAY_UPDATE") > 0);
        assertTrue(shadowOf(graph).wasInvalidated());

        String before = text(activity, R.id.VoxTextualMessage);
        setMotion(0.5f, 0, 0);
        action(3);
        MotionTracker motion = radar().radar;
        // A vox update with motion on x drops the message's first letter and appends "M". The
        // readings show the rounded magnitude of each position.
        assertEquals(before.substring(1) + "M", text(activity, R.id.VoxTextualMessage));
        assertEquals(String.valueOf(Math.round(Math.abs(motion.posX))), text(activity, R.id.VoxXraw));
        assertEquals(String.valueOf(Math.round(Math.abs(motion.posY))), text(activity, R.id.VoxYraw));
        assertEquals(String.valueOf(Math.round(Math.abs(motion.posZ))), text(activity, R.id.VoxZraw));
        motion.posX = motion.posY = motion.posZ = 0; // readings at rest fill the history
        // Takes one sample per pixel of the graph's width, advancing the clock 1 ms before each.
        for (int i = 0; i < graph.getWidth(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            graph.sample();
        }
        // The one-element array lets the anonymous Canvas hand back the points passed to
        // drawLines, since a local variable captured by it must be effectively final. If drawLines
        // is never called, the last check fails on a null array.
        float[][] drawn = new float[1][];
        graph.draw(new Canvas() {
            @Override
            public void drawLines(float[] points, Paint paint) {
                drawn[0] = points;
            }
        });
        assertFalse(Float.isNaN(drawn[0][1]));
    }

    /** Job 21: the widget shows the radar's state, toggles it and lists the latest events, words only if so set. */
    @Test
    public void widgetShowsStateTogglesTheRadarAndListsLatestEvents() throws IOException {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget and settling lets the provider fill in the stopped state and the
        // empty event list.
        int id = widgets.createWidget(GRAppWidgetProvider.class, R.layout.widget_gr);
        host.settle();
        assertEquals(app.getString(R.string.stopped), text(widgets.getViewFor(id), R.id.WidgetTextState));
        assertEquals(app.getString(R.string.no_readings), text(widgets.getViewFor(id), R.id.WidgetTextEvents));

        // The view is fetched again after each update because the widget's views are rebuilt.
        widgets.getViewFor(id).findViewById(R.id.WidgetBtnToggle).performClick();
        host.settle();
        assertNotNull(host.service(GRLibService.class));
        assertEquals(app.getString(R.string.running), text(widgets.getViewFor(id), R.id.WidgetTextState));

        String word = speak(0.5f);
        radar().onImageTaken(file("IMG_000001.jpg"));
        host.settle();
        String events = text(widgets.getViewFor(id), R.id.WidgetTextEvents);
        // The event list must show the word and the number from the image file's name.
        assertTrue(events, events.contains(word) && events.contains("000001"));

        pref("pref_widget_shows_only_words", true);
        radar().onAudioRecorded(file("AUD_000002.3gp"));
        host.settle();
        events = text(widgets.getViewFor(id), R.id.WidgetTextEvents);
        // With "pref_widget_shows_only_words" on, neither file number may appear, although the
        // image event was stored before the preference changed.
        assertTrue(events, events.contains(word) && !events.contains("000001") && !events.contains("000002"));

        widgets.getViewFor(id).findViewById(R.id.WidgetBtnToggle).performClick();
        host.settle();
        assertNull(host.service(GRLibService.class));
        assertEquals(app.getString(R.string.stopped), text(widgets.getViewFor(id), R.id.WidgetTextState));
    }

    /** Job 23: events carry the last fix only while location is on. */
    @Test
    public void eventsCarryTheLastFixOnlyWhileLocationIsOn() throws IOException {
        // With the permissions granted and a last known GPS location set, an event still gets 0.0
        // 0.0 while "pref_location_enabled" is off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 51.5, -0.125, now, 10));
        radar().onImageTaken(file("IMG_000001.jpg"));
        assertEquals("0.0 0.0", lastEventPlace());

        pref("pref_location_enabled", true);
        radar().onImageTaken(file("IMG_000002.jpg"));
        assertEquals("51.5 -0.125", lastEventPlace());

        // A location 180 s newer than the last known one is delivered, and the next event must
        // carry it.
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.75, 2.25, now + 180_000, 10));
        host.settle();
        radar().onImageTaken(file("IMG_000003.jpg"));
        assertEquals("48.75 2.25", lastEventPlace());

        // Turning the preference off again stops events carrying any location, even though one is
        // known.
        pref("pref_location_enabled", false);
        radar().onImageTaken(file("IMG_000004.jpg"));
        assertEquals("0.0 0.0", lastEventPlace());
    }

    /** Job 23: a fix replaces the last one only when it is better. */
    @Test
    public void aFixReplacesTheLastOneOnlyWhenItIsBetter() {
        pref("pref_location_enabled", true);
        LocationTracker tracker = new LocationTracker(app);
        // A fixed base time makes the offsets below exact.
        long t = 1_700_000_000_000L;
        String gps = LocationManager.GPS_PROVIDER, network = LocationManager.NETWORK_PROVIDER;
        // Latitude 10 is never checked; this location only sets the baseline the next ones are
        // compared against.
        tracker.onLocationChanged(fix(gps, 10, 10, t, 50));
        tracker.onLocationChanged(fix(network, 20, 20, t + 121_000, 900)); // much newer wins
        assertEquals(20, tracker.getLatitude(), 1e-4);
        tracker.onLocationChanged(fix(gps, 30, 30, t - 1, 1));              // much older loses
        assertEquals(20, tracker.getLatitude(), 1e-4);
        tracker.onLocationChanged(fix(gps, 40, 40, t + 60_000, 100));       // more accurate wins
        assertEquals(40, tracker.getLatitude(), 1e-4);
        tracker.onLocationChanged(fix(network, 50, 50, t + 90_000, 400));   // newer, far less accurate, other source
        assertEquals(40, tracker.getLatitude(), 1e-4);
    }

    /** Job 24: deleting the running session restarts the radar; words are added and all cleared. */
    @Test
    public void dataCallsChangeTheStoredRows() throws IOException {
        startRadar();
        long start = sessionStart();
        // The radar runs for 1 s before its own session is deleted.
        host.runFor(1_000);
        radar().deleteSession(GRDataManager.getInstance(app).getSession(start));
        host.settle();
        assertEquals(0, rows(GRDataProvider.sessionUri, "startDate=" + start));
        // The only session left is a new one, so the deleted running session was replaced by a
        // restart.
        assertEquals(1, rows(GRDataProvider.sessionUri, null)); // the running session was restarted

        radar().addWord("ECTOPLASM");
        assertEquals(1, rows(GRDataProvider.vocabularyUri, "word='ECTOPLASM'"));
        // One added word raises the vocabulary from 2961 to 2962.
        assertEquals(2962, rows(GRDataProvider.vocabularyUri, null));
        ContentValues values = new ContentValues();
        values.put("word", "WRAITH");
        // The insert returns a URI for the new row, and rows() can query it directly.
        Uri added = app.getContentResolver().insert(GRDataProvider.vocabularyUri, values);
        assertEquals(1, rows(added, null));
        values.put("word", "SPECTRE");
        String either = "word=? OR word=?";
        // The item URI and the selection both restrict the row. Although either word is named,
        // only the inserted WRAITH row changes, and the later delete removes only that row,
        // leaving ECTOPLASM.
        assertEquals(1, app.getContentResolver().update(added, values, either, new String[] {"WRAITH", "ECTOPLASM"}));
        assertEquals(1, app.getContentResolver().delete(added, either, new String[] {"SPECTRE", "ECTOPLASM"}));
        assertEquals(1, rows(GRDataProvider.vocabularyUri, "word='ECTOPLASM'"));
        // deleteAllWords empties the whole vocabulary, the added words included.
        radar().deleteAllWords();
        assertEquals(0, rows(GRDataProvider.vocabularyUri, null));

        RadarManager.initialize(app, false); // a manager that saves no events
        radar().onImageTaken(file("IMG_000001.jpg"));
        assertEquals(0, rows(GRDataProvider.eventUri, null));
    }

    /** Job 25: a share carries the subject, text and files of a session or an event. */
    @Test
    public void shareIntentCarriesSubjectTextAndFiles() throws IOException {
        // The session gets three events, a word, an image and a recording, and its title is saved
        // before sharing.
        startRadar();
        GRDataManager data = GRDataManager.getInstance(app);
        String word = speak(0.5f);
        radar().onImageTaken(file("IMG_000001.jpg"));
        radar().onAudioRecorded(file("AUD_000002.3gp"));
        GRDataSession session = data.getSession(sessionStart());
        session.setTitle("Attic");
        radar().saveSession(session);

        Intent send = shared(session);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The image and the recording are the two streams; the spoken word is part of the text.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals(app.getString(R.string.share_subject_session), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("HEAD\n") && text.endsWith("\nFOOT")
                && text.contains("Title: Attic") && text.contains("3 events") && text.contains(word));
        assertTrue(session.getSubject(app).contains("<h1>Attic</h1>"));
        assertTrue(session.getBody(app).contains(word));

        // getRecentEvents(5, 3) gives the image event, whose stream must be the file URI of its
        // stored path.
        GRDataEvent image = data.getRecentEvents(5, 3).get(0);
        send = shared(image);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(image.getContent())), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(app.getString(R.string.share_subject_event), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(image.getBody(app).contains("Title: Attic"));
        // The spoken word's event shares with no stream.
        GRDataEvent spoken = data.getRecentEvents(5, 1).get(0);
        assertTrue(spoken.getSubject(app).contains(word));
        assertNull(shared(spoken).getExtras().get(Intent.EXTRA_STREAM));

        // With "pref_share_pix_n_audio" off, a session is shared as a single ACTION_SEND with no
        // stream.
        pref("pref_share_pix_n_audio", false);
        send = shared(session);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNull(send.getExtras().get(Intent.EXTRA_STREAM));
    }
}
