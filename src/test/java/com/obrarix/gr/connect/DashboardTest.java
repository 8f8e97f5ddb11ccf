/*
 * Robolectric tests that launch the dashboard and its related screens (AdvSettingsActivity,
 * AppInfoActivity) and drive buttons, menus, dialogs, the pager and touch events. They then check
 * views, the default shared preferences, started activities and rows in the event content
 * provider. Each test goes through launch(), which lets the host settle so that services started
 * during creation run before any assertion. Several tests launch the dashboard more than once, so
 * they depend on state that lives for the whole process: the RadarManager, PopupState and
 * SensitivitySettings singletons and the preferences file. That state lasts until AppTest calls
 * AndroidHost.resetProcess after each test.
 */
package com.obrarix.gr.connect;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.obrarix.gr.connect.fragments.CameraFragment;
import com.obrarix.gr.connect.fragments.ReadingsFragment;
import com.obrarix.gr.connect.fragments.RadarFragment;
import com.obrarix.gr.connect.fragments.SettingAdjustmentFragment;
import com.obrarix.gr.connect.fragments.VoxFragment;
import com.obrarix.gr.connect.fragments.YoutubePopupFragment;
import com.obrarix.gr.connect.util.ConsolePagerAdapter;
import com.obrarix.gr.connect.util.PopupState;
import com.obrarix.gr.grlib.GRLibService;
import com.obrarix.gr.grlib.RadarManager;
import com.obrarix.gr.grlib.SensitivitySettings;
import com.obrarix.gr.grlib.database.GRDataProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToneGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTest {
    /**
     * The tests read back keys the dashboard writes ("console", "hideYoutubePopup", the drawer
     * switches). They also write keys the dashboard reads ("pref_interface_sfx",
     * "pref_stop_radar_on_exit"). Because this is the application's default preferences file,
     * values persist across launches within a test.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * setup() takes the new activity through create, start and resume. host.settle() then runs
     * work handed to the host, such as the radar service the dashboard starts, so a test can
     * assert a running radar right away. Every call builds a new activity instance, and earlier
     * instances stay as they were.
     */
    private ActivityController<DashboardActivity> launch() {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        host.settle();
        return controller;
    }

    /**
     * Counts the provider rows whose type column equals the given number, using the selection
     * "type=?" with the number as its argument. These tests count type 3 after a shutter press and
     * type 4 after a recording. The cursor is closed by try-with-resources.
     */
    private static int rows(Uri uri, int type) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, "type=?", new String[] {String.valueOf(type)}, null)) {
            return c.getCount();
        }
    }

    /**
     * Descends from the fragment's root view by always taking the last child of each ViewGroup,
     * with one shortcut. If that last child is a group whose first child is a SeekBar, it goes
     * straight to that SeekBar. For example, root → [label, row[SeekBar, value]] returns the row's
     * SeekBar. Reaching a leaf that is neither a SeekBar nor a ViewGroup ends in a
     * ClassCastException, so the layout must keep the slider on that path.
     */
    private static SeekBar slider(Fragment setting) {
        View view = setting.getView();
        while (!(view instanceof SeekBar)) {
            ViewGroup group = (ViewGroup) view;
            view = group.getChildAt(group.getChildCount() - 1);
            if (view instanceof ViewGroup && !(view instanceof SeekBar) && ((ViewGroup) view).getChildAt(0) instanceof SeekBar) {
                view = ((ViewGroup) view).getChildAt(0);
            }
        }
        return (SeekBar) view;
    }

    /**
     * Builds a MotionEvent with `pointers` pointers, ids 0 to n-1. Pointer i sits at x = 100 +
     * 100·i and y = 200, except that pointer 1 is moved down by `lift`. With two pointers and lift
     * 5 they lie at (100,200) and (200,205), so the line between them tilts by atan(5/100) ≈ 0.05
     * rad ≈ 2.9°. Down time and event time are both the current uptime.
     */
    private static MotionEvent pinch(int action, float lift, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 100 * i;
            coords[i].y = 200 + (i == 1 ? lift : 0);
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /**
     * A BLIP_VISIBLE broadcast carrying a Ghost built by AppTest.ghost, with id 0, level 1, speed
     * 0.5 and heading 1.
     */
    private static Intent blip() {
        return new Intent("com.obrarix.gr.grlib.BLIP_VISIBLE").putExtra("blipObject", ghost(0, 1, 0.5f, 1f));
    }

    /** Job 1: the dashboard starts the radar, pages its four consoles and remembers the choice. */
    @Test
    public void startShowsConsolesStartsRadarAndRemembersConsole() {
        // Both the host's service registry and RadarManager's own flag are checked, so the service
        // must actually be running and the manager must know it.
        DashboardActivity dashboard = launch().get();
        assertNotNull(host.service(GRLibService.class));
        assertTrue(RadarManager.getInstance().isServiceRunning());

        ViewPager pager = (ViewPager) dashboard.findViewById(R.id.DashboardConsolePager);
        // Pages 0, 1 and 3 are checked here; the camera tests cast page 2 to CameraFragment.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(((ConsolePagerAdapter) pager.getAdapter()).getItem(0) instanceof RadarFragment);
        assertTrue(((ConsolePagerAdapter) pager.getAdapter()).getItem(1) instanceof VoxFragment);
        assertTrue(((ConsolePagerAdapter) pager.getAdapter()).getItem(3) instanceof ReadingsFragment);

        // The Readings button both moves the pager to page 3 and stores 3 under "console". The
        // second launch builds a fresh activity that has seen no click, so its page 3 can come
        // only from that stored value.
        dashboard.findViewById(R.id.DashboardBtnReadings).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3, prefs.getInt("console", 0));

        DashboardActivity again = launch().get();
        assertEquals(3, ((ViewPager) again.findViewById(R.id.DashboardConsolePager)).getCurrentItem());
    }

    /** Job 1: the video-guide popup is offered once per process, and never when hidden. */
    @Test
    public void popupOnceAndNotWhenHidden() {
        // The popup is found by the fragment tag "DashboardActivity". The second launch in the
        // same process shows none, because PopupState records that it was already shown.
        DashboardActivity first = launch().get();
        assertTrue(first.getSupportFragmentManager().findFragmentByTag("DashboardActivity") instanceof YoutubePopupFragment);
        DashboardActivity second = launch().get();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("DashboardActivity"));

        // Never showing it again sets the preference that suppresses it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is the popup from the first launch; its neutral button is the choice
        // never to show it again.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs work the click posted, so the preference is written before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("hideYoutubePopup", false));
        // Resetting PopupState leaves the "hideYoutubePopup" preference as the only thing keeping
        // the popup off on the third launch.
        PopupState.getInstance().setShown(false);
        assertNull(launch().get().getSupportFragmentManager().findFragmentByTag("DashboardActivity"));
    }

    /** Job 6: the camera runs only on its page; a picture becomes an image event; no torch shows the overlay. */
    @Test
    public void cameraPageTakesPictureAndTorchOverlay() {
        DashboardActivity dashboard = launch().get();
        // After the page switch, runFor(200) lets 200 ms of host time pass, so work scheduled by
        // the switch runs before the shutter is used.
        dashboard.findViewById(R.id.DashboardBtnCam).performClick();
        host.runFor(200);
        // Takes the fragment at adapter index 2; the cast assumes that page is the camera console.
        CameraFragment camera = (CameraFragment) ((ConsolePagerAdapter) ((ViewPager) dashboard.findViewById(R.id.DashboardConsolePager)).getAdapter()).getItem(2);
        View shutter = camera.getView().findViewById(R.id.CameraBtnShutter);
        shutter.performClick();
        host.settle();
        // Type 3 rows are the image events; one shutter press must store exactly one.
        assertEquals(1, rows(GRDataProvider.eventUri, 3));

        // The emulated camera has no torch mode, so the torch overlay is shown instead.
        dashboard.findViewById(R.id.DashboardBtnTorch).performClick();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.DashboardTorchOverlay).getVisibility());
        // The overlay and then the torch button are both clicked before the overlay is expected to
        // be hidden again.
        dashboard.findViewById(R.id.DashboardTorchOverlay).performClick();
        dashboard.findViewById(R.id.DashboardBtnTorch).performClick();
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.DashboardTorchOverlay).getVisibility());

        // Leaving the page releases the camera, so the shutter takes nothing.
        dashboard.findViewById(R.id.DashboardBtnRadar).performClick();
        // The shutter view kept from before is clicked again, and the count must stay at 1.
        shutter.performClick();
        host.settle();
        assertEquals(1, rows(GRDataProvider.eventUri, 3));
    }

    /** Job 6: with a torch mode the torch button switches the torch, and no overlay shows. */
    @Test
    public void torchSwitchesWhereThereIsOne() {
        // Configures the emulated camera before the dashboard launches. It opens the camera, adds
        // "torch" to the supported flash modes, applies the parameters and releases the camera so
        // the dashboard can open it. The later flash-mode checks open the camera again in the same
        // way and read the parameters set here.
        Camera device = Camera.open();
        Camera.Parameters parameters = device.getParameters();
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        device.setParameters(parameters);
        device.release();
        // The controller is kept so that the test can pause the activity later.
        ActivityController<DashboardActivity> controller = launch();
        DashboardActivity dashboard = controller.get();
        dashboard.findViewById(R.id.DashboardBtnTorch).performClick();
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.DashboardTorchOverlay).getVisibility());
        assertEquals("torch", Camera.open().getParameters().getFlashMode());

        // Leaving the dashboard from the Radar page switches the torch off.
        controller.pause();
        // Pausing alone must be enough to switch the torch back to "off".
        assertEquals("off", Camera.open().getParameters().getFlashMode());
    }

    /** Job 6: after the dashboard is recreated on the Cam page, the page on screen holds the camera. */
    @Test
    public void cameraPageTakesPictureAfterRecreate() {
        ActivityController<DashboardActivity> controller = launch();
        controller.get().findViewById(R.id.DashboardBtnCam).performClick();
        host.runFor(200);
        // recreate() replaces the activity, and controller.get() afterwards returns the new
        // instance. The Cam button is pressed again on that instance, followed by the same 200 ms
        // wait.
        controller.recreate();
        host.settle();
        DashboardActivity dashboard = controller.get();
        dashboard.findViewById(R.id.DashboardBtnCam).performClick();
        host.runFor(200);
        // The shutter is looked up on the recreated activity, so the image row proves that the
        // page now on screen holds the camera.
        dashboard.findViewById(R.id.CameraBtnShutter).performClick();
        host.settle();
        assertEquals(1, rows(GRDataProvider.eventUri, 3));
    }

    /** Job 7: the record button slides the audio panel in; a recording becomes an audio event. */
    @Test
    public void recordButtonRecordsAudioEvent() {
        DashboardActivity dashboard = launch().get();
        View record = dashboard.findViewById(R.id.DashboardBtnRecord);
        View panelButton = dashboard.findViewById(R.id.AudioRecordBtnRecord);
        // The panel's own record button stays disabled until the dashboard's record button turns
        // the panel on.
        assertFalse(panelButton.isEnabled());

        record.performClick();
        assertTrue(record.isSelected());
        assertTrue(panelButton.isEnabled());
        // Two presses start and then stop one recording, which must yield exactly one type 4
        // (audio) row.
        panelButton.performClick();
        panelButton.performClick();
        host.settle();
        assertEquals(1, rows(GRDataProvider.eventUri, 4));

        // Switching the panel off mid-recording ends that recording too.
        panelButton.performClick();
        record.performClick();
        host.settle();
        assertFalse(panelButton.isEnabled());
        assertEquals(2, rows(GRDataProvider.eventUri, 4));
    }

    /** Job 6: device SCH-I800 gets the layout without the pager; its camera console, in the layout, takes pictures. */
    @Test
    public void normalLayoutHoldsTheCameraAndHidesTheAudioPanel() {
        // ShadowBuild.setDevice changes Build.DEVICE for this test only. The dashboard then uses a
        // layout with no pager, so the shutter is clicked with no page switch or wait.
        ShadowBuild.setDevice("SCH-I800");
        DashboardActivity dashboard = launch().get();
        assertNull(dashboard.findViewById(R.id.DashboardConsolePager));
        dashboard.findViewById(R.id.CameraBtnShutter).performClick();
        host.settle();
        assertEquals(1, rows(GRDataProvider.eventUri, 3));

        View panel = dashboard.findViewById(R.id.DashboardAudioHidable);
        // In this layout the audio panel starts GONE, not just disabled, and the record button
        // makes it VISIBLE.
        assertEquals(View.GONE, panel.getVisibility());
        dashboard.findViewById(R.id.DashboardBtnRecord).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    /** Job 18: the minimal menu opens settings and help, and Up returns to the dashboard. */
    @Test
    public void minimalMenuOpensSettingsHelpAndGoesUp() {
        // AppInfoActivity is built on its own, with no dashboard launched first.
        AppInfoActivity screen = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.menu_help);
        // The help item starts an ACTION_VIEW intent; only its action is checked.
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        // The Up item is passed directly as android.R.id.home. It must start the dashboard and
        // finish this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(DashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Job 8: the night button switches the overlay on and off; coming back turns both off. */
    @Test
    public void nightOverlayToggles() {
        ActivityController<DashboardActivity> controller = launch();
        View night = controller.get().findViewById(R.id.DashboardBtnNight);
        View overlay = controller.get().findViewById(R.id.DashboardNightOverlay);
        // The clicks alternate the overlay between VISIBLE and INVISIBLE.
        night.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        night.performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        // The overlay is turned on and then the activity is paused and resumed, after which it
        // must be invisible. The next single click turning it back on shows that the toggle's own
        // state was reset as well, since otherwise that click would hide it.
        night.performClick();
        controller.pause().resume();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        night.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    /** Job 13: the options drawer opens; its switches keep their preferences; its buttons open screens. */
    @Test
    public void optionsDrawerSwitchesAndButtons() {
        ActivityController<DashboardActivity> controller = launch();
        DashboardActivity dashboard = controller.get();
        dashboard.findViewById(R.id.DashboardDrawerOpenOptions).performClick();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.DashboardDrawerFrameOptions).getVisibility());
        // While the options drawer is open, the handle that opens the logs drawer is hidden.
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.DashboardDrawerOpenLogs).getVisibility());

        // Each switch flips its preference away from its default. The defaults passed to
        // getBoolean make a key that was never written fail the check: warm-up and sfx must read
        // false, silent must read true.
        dashboard.findViewById(R.id.DrawerOptionsWarmupSwitch).performClick();
        dashboard.findViewById(R.id.DrawerOptionsSfxSwitch).performClick();
        dashboard.findViewById(R.id.DrawerOptionsSilentSwitch).performClick();
        assertFalse(prefs.getBoolean("pref_speak_during_warmup", true));
        assertFalse(prefs.getBoolean("pref_interface_sfx", true));
        assertTrue(prefs.getBoolean("pref_silent_mode", false));
        // The switch image is compared by the drawable resource it was created from.
        assertEquals(R.drawable.gr4_swtich_h_right,
                shadowOf(((ImageButton) dashboard.findViewById(R.id.DrawerOptionsSilentSwitch)).getDrawable()).getCreatedFromResId());

        dashboard.findViewById(R.id.DrawerOptionsBtnAppInfo).performClick();
        assertEquals(AppInfoActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.DrawerOptionsBtnVocabulary).performClick();
        assertEquals(VocabularyActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // After coming back from the started screen, the vocabulary button's background must be
        // the off drawable again.
        controller.pause().resume();
        assertEquals(R.drawable.gr4_btn_main_off,
                shadowOf(dashboard.findViewById(R.id.DrawerOptionsBtnVocabulary).getBackground()).getCreatedFromResId());

        dashboard.findViewById(R.id.DashboardDrawerCloseOptions).performClick();
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.DashboardDrawerFrameOptions).getVisibility());
    }

    /** Job 15: a preset sets the sensitivity and restarts the running radar. */
    @Test
    public void sensitivityPresetRestartsRunningRadar() {
        DashboardActivity dashboard = launch().get();
        // Idling the looper lets the sensitivity dialog show before it is fetched.
        dashboard.findViewById(R.id.DashboardBtnSensitivity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        assertEquals(4, items.getCount());
        // The service instance is kept so the test can check that picking a preset replaced it,
        // meaning the radar was restarted rather than left running.
        GRLibService before = host.service(GRLibService.class);
        shadowOf(items).performItemClick(2);
        host.settle();
        SensitivitySettings settings = SensitivitySettings.getInstance(null);
        // Item 2 is a preset that sets raw value 0 to 1.0 and raw value 3 to 10.0.
        assertEquals(1.0f, settings.getRawValue(0), 0.001f);
        assertEquals(10.0f, settings.getRawValue(3), 0.001f);
        assertNotNull(host.service(GRLibService.class));
        assertTrue(before != host.service(GRLibService.class));

        dashboard.findViewById(R.id.DashboardBtnSensitivity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 3 is not a preset: it opens the advanced settings screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(3);
        assertEquals(AdvSettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 15: each advanced slider keeps its own setting, 1.0 to 10.0, also after coming back; Done closes. */
    @Test
    public void advancedSlidersKeepTheirSettings() {
        ActivityController<AdvSettingsActivity> controller = Robolectric.buildActivity(AdvSettingsActivity.class).setup();
        AdvSettingsActivity screen = controller.get();
        // The slider fragments are tagged with their setting index as a string, "0" to "3".
        Fragment timeout = screen.getSupportFragmentManager().findFragmentByTag("3");
        SeekBar bar = slider(timeout);
        bar.setProgress(bar.getMax());
        ((SettingAdjustmentFragment) timeout).onStopTrackingTouch(bar);
        assertEquals(10.0f, SensitivitySettings.getInstance(null).getRawValue(3), 0.001f);
        // Setting 2 was not touched, so it must still read 5.0.
        assertEquals(5.0f, SensitivitySettings.getInstance(null).getRawValue(2), 0.001f);

        // The first setting is shown inverted: the slider's top is the lowest raw value.
        Fragment scan = screen.getSupportFragmentManager().findFragmentByTag("0");
        SeekBar scanBar = slider(scan);
        scanBar.setProgress(scanBar.getMax());
        ((SettingAdjustmentFragment) scan).onStopTrackingTouch(scanBar);
        assertEquals(1.0f, SensitivitySettings.getInstance(null).getRawValue(0), 0.001f);

        // The bar is moved to 0 without onStopTrackingTouch, so the stored value stays 1.0. After
        // the full pause-to-resume cycle the bar shows its maximum again, which shows the screen
        // reloads slider positions from the stored settings when it comes back.
        scanBar.setProgress(0);
        controller.pause().stop().restart().start().resume();
        assertEquals(scanBar.getMax(), scanBar.getProgress());

        screen.findViewById(R.id.AdvSettingsBtnDone).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Job 18: the toggle's title follows the radar; it stops and starts it; settings and help open. */
    @Test
    public void menuTogglesRadarAndOpensSettingsAndHelp() {
        DashboardActivity dashboard = launch().get();
        // A RoboMenu is inflated with the dashboard's menu resource. onPrepareOptionsMenu then
        // sets the toggle title from the radar's current state.
        Menu menu = new RoboMenu(dashboard);
        dashboard.getMenuInflater().inflate(R.menu.activity_dashboard, menu);
        dashboard.onPrepareOptionsMenu(menu);
        assertEquals(dashboard.getString(R.string.menu_stop_radar), menu.findItem(R.id.menu_toggle_radar).getTitle());

        // Settling lets the service stop before the running flag is read.
        dashboard.onOptionsItemSelected(menu.findItem(R.id.menu_toggle_radar));
        host.settle();
        assertFalse(RadarManager.getInstance().isServiceRunning());
        dashboard.onPrepareOptionsMenu(menu);
        assertEquals(dashboard.getString(R.string.menu_start_radar), menu.findItem(R.id.menu_toggle_radar).getTitle());
        dashboard.onOptionsItemSelected(menu.findItem(R.id.menu_toggle_radar));
        host.settle();
        assertTrue(RadarManager.getInstance().isServiceRunning());

        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        assertEquals(Intent.ACTION_VIEW, shadowOf(dashboard).getNextStartedActivity().getAction());
    }

    /** Job 19: a pinch turns the dial, which settles on a notch when the pinch ends. */
    @Test
    public void pinchTurnsDialThenSettles() {
        DashboardActivity dashboard = launch().get();
        View dial = dashboard.findViewById(R.id.DialImage);
        // Two pointers at the same height, then a move that lifts pointer 1 by 5 px (about 2.9°).
        // The rotation must be non-zero and no more than toDegrees(0.1) + 0.01, about 5.74°.
        dashboard.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 0, 2));
        dashboard.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 5, 2));
        float turned = dial.getRotation();
        assertTrue(turned != 0f);
        assertTrue(Math.abs(turned) <= Math.toDegrees(0.1) + 0.01);
        // Ending the pinch with a single pointer must leave the rotation on a multiple of 30°.
        dashboard.onTouchEvent(pinch(MotionEvent.ACTION_UP, 5, 1));
        float settled = dial.getRotation();
        assertEquals(0f, settled % 30f, 0.01f);

        // The next pinch starts from its own first event, with no jump.
        dashboard.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 50, 2));
        assertEquals(settled, dial.getRotation(), 0.01f);
    }

    /** Job 20: Back allows the popup again; with "pref_stop_radar_on_exit" it stops the radar and closes. */
    @Test
    public void backStopsRadarOnlyWhenSet() {
        DashboardActivity dashboard = launch().get();
        // With the default preference, Back clears PopupState but leaves the radar running.
        dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
        assertFalse(PopupState.getInstance().isShown());
        assertTrue(RadarManager.getInstance().isServiceRunning());

        // commit() writes the preference synchronously, before the next dashboard is launched.
        prefs.edit().putBoolean("pref_stop_radar_on_exit", true).commit();
        DashboardActivity next = launch().get();
        next.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
        assertFalse(RadarManager.getInstance().isServiceRunning());
        assertTrue(next.isFinishing());
    }

    /** Job 22: clicks and blips sound only while the sound-effects switch is on. */
    @Test
    public void soundEffectsFollowTheSwitch() {
        DashboardActivity dashboard = launch().get();
        // Tones played during launch are cleared, so only the click and the blip are counted: one
        // tone each, two in all.
        ShadowToneGenerator.reset();
        dashboard.findViewById(R.id.DashboardBtnNight).performClick();
        dashboard.sendBroadcast(blip());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());

        // The preference is turned off after launch. The total must stay at 2, so the dashboard
        // checks the switch when it plays a sound, not only when it starts.
        prefs.edit().putBoolean("pref_interface_sfx", false).commit();
        dashboard.findViewById(R.id.DashboardBtnNight).performClick();
        dashboard.sendBroadcast(blip());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }
}
