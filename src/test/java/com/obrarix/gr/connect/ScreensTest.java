/*
 * Robolectric tests that seed the app's database through GRDataManager, open the dashboard lists,
 * detail screens, vocabulary, settings and info screens, and check what each shows, starts or
 * writes back through GRDataProvider. The helpers fall into five groups: seeding (event, session,
 * mediaFile), launching (dashboard, open), waiting (loaded), interacting (clickRow, longPressRow,
 * clickDialog) and reading back (count, column, text). Nearly every launch or interaction is
 * followed by host.settle before anything is asserted. Lists fed by cursor loaders must pass
 * through loaded before their rows are read, because their adapters fill in later.
 */
package com.obrarix.gr.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.webkit.WebView;

import com.obrarix.gr.connect.fragments.AudioFragment;
import com.obrarix.gr.connect.fragments.BlipFragment;
import com.obrarix.gr.connect.fragments.ImageFragment;
import com.obrarix.gr.grlib.database.GRDataEvent;
import com.obrarix.gr.grlib.database.GRDataManager;
import com.obrarix.gr.grlib.database.GRDataProvider;
import com.obrarix.gr.grlib.database.GRDataSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens that show, open, edit and delete what the radar stored, and the info screens. */
public class ScreensTest extends AppTest {
    /** Noon on two days in the default time zone, so their long dates differ. */
    private static final long DAY1 = new GregorianCalendar(2024, 2, 10, 12, 0).getTimeInMillis();
    /**
     * Exactly one day after DAY1: 24 * 3600 gives 86400 as an int, and multiplying by 1000L makes
     * the product a long, 86,400,000 ms. Starting from noon, a one-hour clock shift still leaves
     * the result on the next calendar day, at 11:00 or 13:00.
     */
    private static final long DAY2 = DAY1 + 24 * 3600 * 1000L;

    /**
     * The session value equals the event time, so each event stored this way is its own session
     * key unless a caller passes a shared session.
     */
    private GRDataEvent event(int type, String content, long time) {
        return event(type, content, time, time);
    }

    /** Stores an event as the radar does and returns it as the app reads it back, with its id. */
    private GRDataEvent event(int type, String content, long time, long session) {
        // Every helper reaches the same manager with a null argument, so data seeded here is what
        // the screens and the provider later read.
        GRDataManager db = GRDataManager.getInstance(null);
        // The object built here carries no id. The first two floats become latitude and longitude,
        // as the location test checks.
        db.insertEvent(new GRDataEvent(type, content, time, session, 0f, 0f, 0f, 0f, ""));
        // The event is looked up again among its session's events and matched by time, so the copy
        // returned has the id the store assigned. Callers keep times distinct within a session so
        // that the match is unique.
        for (GRDataEvent e : db.getEventsForSession(session)) {
            if (e.getTime() == time) {
                return e;
            }
        }
        // Reached only when no event of that session has the given time.
        throw new AssertionError("event not stored");
    }

    private GRDataSession session(String title, long start) {
        GRDataManager db = GRDataManager.getInstance(null);
        db.insertSession(new GRDataSession(title, "", start, 5f, 5f, 5f, 5f, 5f, 0));
        // Sessions are read back by start time, the same value events carry as their session.
        return db.getSession(start);
    }

    private static File mediaFile(String name) throws Exception {
        // The media files live under the app's external "Pictures" directory; mkdirs creates it
        // when it is missing.
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("Pictures");
        dir.mkdirs();
        File file = new File(dir, name);
        // Asserting createNewFile fails the test if the name already exists, so each call within a
        // test needs a new name. The file starts empty; the image test writes its own content into
        // it.
        assertTrue(file.createNewFile());
        return file;
    }

    /** Starts the dashboard as the launcher does and opens one of its consoles or drawers. */
    private DashboardActivity dashboard(int button) {
        // setup takes the activity through create, start and resume, as a launch would.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        host.settle();
        // The id picks which console button or drawer opener is clicked.
        dashboard.findViewById(button).performClick();
        host.settle();
        return dashboard;
    }

    /** The readings console, page 3 of the dashboard's pager. */
    private ListView readings(int rows) {
        // Pager pages are looked up by the tag the support FragmentPagerAdapter gives them,
        // "android:switcher:" plus the pager id and the position, here position 3.
        ListFragment page = (ListFragment) dashboard(R.id.DashboardBtnReadings).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.DashboardConsolePager + ":3");
        // The readings page is a loader-backed list, so the expected row count has to be waited
        // for.
        return loaded(page.getListView(), rows);
    }

    private ListView logs(int rows) {
        // The logs drawer holds a list fragment, found by its id in the dashboard.
        return listOf(dashboard(R.id.DashboardDrawerOpenLogs), R.id.DashboardDrawerLogs, rows);
    }

    private ActivityController<EventDetailActivity> eventDetail(GRDataEvent event) {
        // "grDataEvent" is the extra the readings list also puts on the intents it starts, as the
        // tap tests show.
        return open(EventDetailActivity.class, "grDataEvent", event);
    }

    private ActivityController<SessionDetailActivity> sessionDetail(GRDataSession session) {
        return open(SessionDetailActivity.class, "grDataSession", session);
    }

    /**
     * An explicit intent carrying one Parcelable extra, launched and settled the same way as the
     * dashboard.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, String key, Parcelable item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, item);
        ActivityController<T> activity = Robolectric.buildActivity(screen, intent).setup();
        host.settle();
        return activity;
    }

    private static Fragment shown(EventDetailActivity detail) {
        // The detail frame holds a different fragment type for each event type.
        return detail.getSupportFragmentManager().findFragmentById(R.id.EventDetailFrame);
    }

    private static ListView listOf(FragmentActivity activity, int fragmentId, int rows) {
        return loaded(((ListFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getListView(), rows);
    }

    /** The cursor lists load on the loader's worker thread: waits until the list holds the rows. */
    private static ListView loaded(ListView list, int rows) {
        // Polls up to 500 times with a 10 ms sleep, about five seconds in all. Each pass idles the
        // main looper so that loader results posted from the worker thread reach the adapter. The
        // loop ends early once the adapter exists and its count equals rows.
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs callbacks posted after the final check, and the assertion then
        // reports the actual count if the wait ran out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rows, list.getCount());
        return list;
    }

    /** Taps a row and returns the intent it started. */
    private Intent clickRow(ListView list, int position) {
        // performItemClick calls the list's item click listener, as a tap on that row would.
        shadowOf(list).performItemClick(position);
        host.settle();
        // getNextStartedActivity removes the intent from the shadow's queue and returns null if
        // nothing was started.
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    private void longPressRow(ListView list, int position) {
        // getChildAt indexes the visible children, which matches adapter positions only while the
        // list is unscrolled; the tests use only the first rows.
        assertTrue(list.getChildAt(position).performLongClick());
        host.settle();
    }

    private void clickDialog(int which) {
        host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must still be showing, so a dismissed earlier dialog is never clicked
        // by mistake.
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        host.settle();
    }

    private static Intent shared(Activity activity) {
        // Sharing goes through a chooser, and the real send intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void assertRow(ListView list, int position, String label, int icon) {
        // Each row is a group with the date header at child 0 (see header) and the cell at child
        // 1.
        View cell = ((ViewGroup) list.getChildAt(position)).getChildAt(1);
        assertEquals(label, text(cell, R.id.CellReadingsMainLabel));
        ImageView image = (ImageView) cell.findViewById(R.id.CellReadingsIcon);
        // The icon is checked by the drawable resource it was created from, not by comparing
        // pixels.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static TextView header(ListView list, int position) {
        return (TextView) ((ViewGroup) list.getChildAt(position)).getChildAt(0);
    }

    private static String longDate(long time) {
        // Headers are expected in the default locale's LONG date format; e.g. DAY1 and DAY2 give
        // different strings.
        return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(time));
    }

    private static String word(ListView list, int position) {
        Cursor c = (Cursor) list.getItemAtPosition(position);
        // The adapter's item is its cursor, moved to that row; the "word" column is read by name.
        return c.getString(c.getColumnIndex("word"));
    }

    private static void assertOpens(Activity info, int button, String url) {
        info.findViewById(button).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int count(Uri uri, String selection) {
        // A null projection returns all columns, and the selection is raw SQL such as "startDate="
        // plus a start time. try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    private static String column(Uri uri, int id, String name) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse(uri + "/" + id), new String[] {name}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** Job 9: readings list events newest first with an icon by type; a tap opens the event. */
    @Test
    public void readingsListEventsNewestFirstWithIconByTypeAndTapOpensDetail() {
        // Three events one minute apart; row order then depends only on time.
        event(1, "HELLO", DAY1);
        event(2, "3|0.5|1.0", DAY1 + 60000);
        event(4, "/sdcard/Audio/AUD_20240310_120200.3gp", DAY1 + 120000);
        ListView list = readings(3);

        // Newest first puts the audio event, two minutes later, at row 0. Its label takes the time
        // part of the file name before the extension.
        assertRow(list, 0, "Audio 120200", R.drawable.gr4_icon_audio);
        // The second and third pipe-separated fields of the blip content appear with two decimals,
        // 0.5 as 0.50.
        assertRow(list, 1, "Blip at 0.50, 1.00", R.drawable.gr4_icon_signal_hi);
        assertRow(list, 2, "Word: HELLO", R.drawable.gr4_icon_word);

        // Row 2 is the oldest event, the word.
        Intent open = clickRow(list, 2);
        assertEquals(EventDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("HELLO", ((GRDataEvent) open.getParcelableExtra("grDataEvent")).getContent());
    }

    /** Job 9: a date header shows only where the date differs from the row above. */
    @Test
    public void readingsHeaderShownOnlyWhenTheDateDiffersFromTheRowAbove() {
        event(1, "OLD", DAY1);
        event(1, "NEW", DAY2);
        event(1, "NEWER", DAY2 + 60000);
        // The list order is NEWER, NEW, OLD: rows 0 and 1 fall on DAY2 and row 2 on DAY1.
        ListView list = readings(3);

        assertEquals(longDate(DAY2), header(list, 0).getText().toString());
        assertEquals(View.VISIBLE, header(list, 0).getVisibility());
        // Row 1 has the same date as row 0, so its header is hidden.
        assertEquals(View.GONE, header(list, 1).getVisibility());
        assertEquals(longDate(DAY1), header(list, 2).getText().toString());
        assertEquals(View.VISIBLE, header(list, 2).getVisibility());
    }

    /** Job 9: long press, then OK, deletes the image event and its file. */
    @Test
    public void readingsLongPressOkDeletesTheImageEventAndItsFile() throws Exception {
        // The file must exist beforehand, or the check that it is gone would prove nothing.
        File image = mediaFile("IMG_20240310_120000.jpg");
        event(3, image.getPath(), DAY1);

        longPressRow(readings(1), 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // A null selection counts every event, so the one deleted row leaves zero.
        assertEquals(0, count(GRDataProvider.eventUri, null));
        assertFalse(image.exists());
    }

    /** Job 9: long press, then Cancel, deletes nothing. */
    @Test
    public void readingsLongPressCancelDeletesNothing() throws Exception {
        File image = mediaFile("IMG_20240310_120000.jpg");
        event(3, image.getPath(), DAY1);

        longPressRow(readings(1), 0);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);

        // With Cancel, both the row and the file remain.
        assertEquals(1, count(GRDataProvider.eventUri, null));
        assertTrue(image.exists());
    }

    /** Job 10: the event detail shows the word and keeps its note. */
    @Test
    public void eventDetailShowsTheWordAndKeepsTheNoteAfterPause() {
        GRDataEvent word = event(1, "HELLO", DAY1);
        ActivityController<EventDetailActivity> detail = eventDetail(word);
        assertEquals("HELLO", text(detail.get(), R.id.EventWordSpokenWord));

        ((TextView) detail.get().findViewById(R.id.EventDetailNote)).setText("cold spot");
        // The note is written back when the screen pauses; settle lets that save finish before the
        // column is read.
        detail.pause();
        host.settle();

        assertEquals("cold spot", column(GRDataProvider.eventUri, word.getId(), "note"));
    }

    /** Job 10: an event opened from the readings keeps its location when its note is kept. */
    @Test
    public void eventDetailOpenedFromReadingsKeepsTheEventsLocationAfterPause() {
        // Inserted directly so that the event carries a real latitude and longitude.
        GRDataManager.getInstance(null).insertEvent(new GRDataEvent(1, "HELLO", DAY1, DAY1, 51.5f, -0.12f, 0f, 0f, ""));
        // Opening from the readings row passes the event as the list built it from its cursor, not
        // the object inserted above.
        Intent open = clickRow(readings(1), 0);

        Robolectric.buildActivity(EventDetailActivity.class, open).setup().pause();
        host.settle();

        int id = ((GRDataEvent) open.getParcelableExtra("grDataEvent")).getId();
        // After the note is saved on pause, the stored location must still be the inserted values,
        // read back as text.
        assertEquals("51.5", column(GRDataProvider.eventUri, id, "latitude"));
        assertEquals("-0.12", column(GRDataProvider.eventUri, id, "longitude"));
    }

    /** Job 10: the event detail shows the blip, image or audio of its event. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eventDetailShowsTheFragmentForEachType() throws Exception {
        // Blip content "2|0.5|3.1" is expected to draw the purple blip; native graphics mode lets
        // the image below be decoded.
        EventDetailActivity blip = eventDetail(event(2, "2|0.5|3.1", DAY1)).get();
        assertTrue(shown(blip) instanceof BlipFragment);
        ImageView dot = (ImageView) blip.findViewById(R.id.EventBlipBlip);
        assertEquals(R.drawable.gr4_blip_purple, shadowOf(dot.getDrawable()).getCreatedFromResId());

        File picture = mediaFile("IMG_1.jpg");
        // A real 4 by 3 JPEG is written, so the image fragment has something to decode into a
        // drawable.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Times 1000 ms apart give each event its own session key, so the event lookup cannot
        // match the wrong event.
        EventDetailActivity image = eventDetail(event(3, picture.getPath(), DAY1 + 1000)).get();
        assertTrue(shown(image) instanceof ImageFragment);
        assertNotNull(((ImageView) image.findViewById(R.id.EventImageImage)).getDrawable());

        // The audio file stays empty; only the presence of the play control and the progress view
        // is checked.
        EventDetailActivity audio = eventDetail(event(4, mediaFile("AUD_1.3gp").getPath(), DAY1 + 2000)).get();
        assertTrue(shown(audio) instanceof AudioFragment);
        assertNotNull(audio.findViewById(R.id.EventAudioBtnPlay));
        assertNotNull(audio.findViewById(R.id.EventAudioProgress));
    }

    /** Job 10: the event detail's menu shares the event. */
    @Test
    public void eventDetailMenuShares() {
        EventDetailActivity detail = eventDetail(event(1, "HELLO", DAY1)).get();

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_share));
        Intent send = shared(detail);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("HELLO"));
    }

    /** Job 11: the logs list sessions newest first, numbered from the bottom; a tap opens the session. */
    @Test
    public void logsListSessionsNewestFirstNumberedFromTheBottomAndTapOpensDetail() {
        session("", DAY1);
        session("", DAY1 + 60000);
        session("Hall", DAY1 + 120000);
        event(1, "HELLO", DAY1 + 121000, DAY1 + 120000);
        event(1, "WORLD", DAY1 + 122000, DAY1 + 120000);
        // The radar the dashboard starts adds the newest session.
        ListView list = logs(4);

        // Untitled sessions count up from the oldest, so the radar's session is number 4 and the
        // two oldest are 2 and 1.
        assertEquals("Session 4", text(list.getChildAt(0), R.id.CellLogsMainLabel));
        assertEquals("Hall", text(list.getChildAt(1), R.id.CellLogsMainLabel));
        // Hall has the two events seeded with its start time as their session.
        assertEquals("Events: 2", text(list.getChildAt(1), R.id.CellLogsSmallRight));
        assertEquals(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(DAY1 + 120000)),
                text(list.getChildAt(1), R.id.CellLogsSmallLeft));
        // Hall shows its title at position 3, yet the untitled sessions below it keep their
        // numbers 2 and 1.
        assertEquals("Session 2", text(list.getChildAt(2), R.id.CellLogsMainLabel));
        assertEquals("Session 1", text(list.getChildAt(3), R.id.CellLogsMainLabel));

        Intent open = clickRow(list, 1);
        assertEquals(SessionDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Hall", ((GRDataSession) open.getParcelableExtra("grDataSession")).getTitle());
    }

    /** Job 11: long press, then OK, deletes the session with its events and files. */
    @Test
    public void logsLongPressOkDeletesTheSessionWithItsEventsAndFiles() throws Exception {
        session("Hall", DAY1);
        File audio = mediaFile("AUD_20240310_120000.3gp");
        event(4, audio.getPath(), DAY1 + 1000, DAY1);

        // Row 0 is the radar's session, so Hall is row 1.
        longPressRow(logs(2), 1);
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // Only Hall's row is filtered out by start date, since the radar's session remains.
        assertEquals(0, count(GRDataProvider.sessionUri, "startDate=" + DAY1));
        assertEquals(0, count(GRDataProvider.eventUri, null));
        assertFalse(audio.exists());
    }

    /** Job 12: the session detail lists its events and keeps title and description, and the events counted meanwhile. */
    @Test
    public void sessionDetailKeepsTitleAndDescriptionAndListsItsEvents() {
        GRDataSession hall = session("Hall", DAY1);
        event(1, "HELLO", DAY1 + 1000, DAY1);
        // OTHER belongs to another session, so the detail list holds only HELLO.
        event(1, "OTHER", DAY2, DAY2);
        ActivityController<SessionDetailActivity> detail = sessionDetail(hall);
        assertEquals("Hall", text(detail.get(), R.id.SessionDetailTitle));

        Intent open = clickRow(listOf(detail.get(), R.id.SessionDetailEvents, 1), 0);
        assertEquals(EventDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("HELLO", ((GRDataEvent) open.getParcelableExtra("grDataEvent")).getContent());

        // Added after the screen opened; the saved count of 2 shows that events are counted when
        // the session is saved on pause.
        event(1, "WORLD", DAY1 + 2000, DAY1);
        ((TextView) detail.get().findViewById(R.id.SessionDetailTitle)).setText("Cellar");
        ((TextView) detail.get().findViewById(R.id.SessionDetailDescription)).setText("cold");
        detail.pause();
        host.settle();
        assertEquals("Cellar", column(GRDataProvider.sessionUri, hall.getId(), "title"));
        assertEquals("cold", column(GRDataProvider.sessionUri, hall.getId(), "description"));
        assertEquals("2", column(GRDataProvider.sessionUri, hall.getId(), "eventCount"));
    }

    /** Job 12: the session detail's menu shares the session. */
    @Test
    public void sessionDetailMenuShares() {
        GRDataSession hall = session("Hall", DAY1);
        event(1, "HELLO", DAY1 + 1000, DAY1);
        SessionDetailActivity detail = sessionDetail(hall).get();

        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_share));
        assertTrue(shared(detail).getStringExtra(Intent.EXTRA_TEXT).contains("Hall"));
    }

    /** Job 14: the vocabulary is sorted and indexed; a tap speaks a word, long press deletes it. */
    @Test
    public void vocabularyIsSortedIndexedSpeaksOnTapAndDeletesOnLongPress() {
        // The vocabulary is seeded and then counted, so the test does not depend on how many words
        // are stored.
        GRDataManager.getInstance(null).populateVocabulary();
        int words = count(GRDataProvider.vocabularyUri, null);
        VocabularyActivity vocabulary = Robolectric.buildActivity(VocabularyActivity.class).setup().get();
        ListView list = listOf(vocabulary, R.id.VocabularyList, words);

        for (int i = 1; i < words; i++) {
            // Order is checked with String.compareTo, case-sensitive by UTF-16 value; equal
            // neighbours pass.
            assertTrue(word(list, i - 1).compareTo(word(list, i)) <= 0);
        }
        assertTrue(list.isFastScrollEnabled());
        // Section 2 must begin at the first word starting with "B", so the row before it starts
        // with something else.
        int b = ((SectionIndexer) list.getAdapter()).getPositionForSection(2);
        assertTrue(word(list, b).startsWith("B"));
        assertFalse(word(list, b - 1).startsWith("B"));

        String first = word(list, 0);
        clickRow(list, 0);
        // A tap is expected to speak the tapped word through the last TextToSpeech instance
        // created.
        assertEquals(first, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        longPressRow(list, 0);
        // Long press deletes at once, with no dialog to confirm.
        assertEquals(0, count(GRDataProvider.vocabularyUri, "word='" + first + "'"));
    }

    /** Job 16: the settings show every key the app reads, with the default it reads. */
    @Test
    public void settingsShowEveryKeyTheAppReadsWithItsDefault() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String[] keys = {"pref_stop_radar_on_exit", "pref_location_enabled", "pref_share_pix_n_audio",
                "pref_widget_shows_only_words", "pref_speak_during_warmup", "pref_interface_sfx",
                "pref_silent_mode", "hideYoutubePopup"};
        // The defaults the code falls back to when nothing is stored.
        boolean[] defaults = {false, false, true, false, true, true, false, false};
        // keys and defaults are parallel arrays indexed by i; the key is the assertion message, so
        // a failure names it.
        for (int i = 0; i < keys.length; i++) {
            CheckBoxPreference pref = (CheckBoxPreference) settings.findPreference(keys[i]);
            assertNotNull(keys[i], pref);
            assertEquals(keys[i], defaults[i], pref.isChecked());
        }
    }

    /** Job 17: app info shows the version, and its buttons open their links. */
    @Test
    public void appInfoShowsTheVersionAndItsButtonsOpenTheLinks() {
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        // The version text shown on the info screen.
        assertEquals("Version 1.0", text(info, R.id.AppInfoVersion));

        // Each button is expected to start an ACTION_VIEW intent with exactly that URI.
        assertOpens(info, R.id.AppInfoBtnVideoGuide, "http://youtu.be/0TvuU6RFa9s");
        assertOpens(info, R.id.AppInfoBtnFaq, "http://www.vendor.example/faq");
        assertOpens(info, R.id.AppInfoBtnHelp, "http://www.vendor.example/help/app/");
        assertOpens(info, R.id.AppInfoBtnSupport, "http://www.vendor.example/contact");
    }

    /** Job 17: credits and licence open their pages. */
    @Test
    public void appInfoCreditsAndLegalOpenTheirPages() {
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        info.findViewById(R.id.AppInfoBtnLegal).performClick();
        // The legal button passes the file prefix in its intent's "keyFilePrefix" extra.
        assertEquals("eula", shadowOf(info).getNextStartedActivity().getStringExtra("keyFilePrefix"));
        info.findViewById(R.id.AppInfoBtnCredits).performClick();
        Intent credits = shadowOf(info).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), credits.getComponent().getClassName());

        // Launching the credits intent is expected to load the bundled credits page from the
        // assets folder into the web view.
        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, credits).setup().get();
        WebView page = (WebView) html.findViewById(R.id.HtmlWebView);
        assertEquals("file:///android_asset/credits.html", shadowOf(page).getLastLoadedUrl());
    }
}
