/*
 * Runs the main dashboard: a swipeable pager of four console fragments (radar, vox, camera,
 * readings) chosen by swipe or button, plus torch, night, record and sensitivity controls, two
 * side drawers and a dial turned by pinch gestures. onCreate builds the pager, adds a view-less
 * speech fragment on first creation, starts the radar service if it is not running and may show a
 * one-time popup. onResume resets overlay and button state, restores the stored console and
 * registers the blip receiver, which onPause removes. The console index is kept in default
 * preferences, written by selectConsole and read back in onResume.
 */
package com.obrarix.gr.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.obrarix.gr.connect.util.ConsolePagerAdapter;
import com.obrarix.gr.connect.util.EventNotifier;
import com.obrarix.gr.connect.util.ImmersiveManager;
import com.obrarix.gr.connect.util.PopupState;
import com.obrarix.gr.connect.util.ZoomListener;
import com.obrarix.gr.connect.fragments.AudioRecordFragment;
import com.obrarix.gr.connect.fragments.CameraFragment;
import com.obrarix.gr.connect.fragments.DialFragment;
import com.obrarix.gr.connect.fragments.LastWordFragment;
import com.obrarix.gr.connect.fragments.RadarFragment;
import com.obrarix.gr.connect.fragments.ReadingsFragment;
import com.obrarix.gr.connect.fragments.SensitivityDialogFragment;
import com.obrarix.gr.connect.fragments.VoxFragment;
import com.obrarix.gr.connect.fragments.YoutubePopupFragment;
import com.obrarix.gr.grlib.fragment.SpeechFragment;
import com.obrarix.gr.grlib.RadarManager;
import com.obrarix.gr.grlib.database.PinchZoomHandler;

import java.util.Locale;

public class DashboardActivity extends FragmentActivity implements Animation.AnimationListener, ZoomListener, RadarFragment.RadarListener{
    /**
     * Default shared preferences plus one editor held for the activity's life; every write below
     * goes through this editor and is committed at once.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Shared ImmersiveManager, told about every button click and about each blip broadcast
     * received.
     */
    private ImmersiveManager buttonHelper;

    /**
     * Optional container around the audio recorder; when the layout has it, its visibility is
     * toggled, otherwise the recorder's own layout rules are rewritten around the slide animation.
     */
    private RelativeLayout audioHidableLayout;
    private View audioView;
    private ImageButton recordButton;
    /**
     * Rebuilt on every record toggle with this activity as listener, so the show and hide steps
     * run in onAnimationStart and onAnimationEnd.
     */
    private TranslateAnimation slideAnimation;

    private  ViewPager consolePager;
    private  ConsolePagerAdapter consoleAdapter;
    private CameraFragment cameraFragment;
    private AudioRecordFragment audioFragment;
    /**
     * True when the layout has no pager; selectConsole then does nothing and cameraFragment is
     * fetched from the layout in onResume instead.
     */
    private boolean noConsolePager = false;
    private View nightOverlay;
    private Button torchOverlay;
    /**
     * Built with this activity, which implements ZoomListener; onTouchEvent feeds it every touch
     * event the activity receives.
     */
    private PinchZoomHandler touchHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One device identifier, compared in lower case, gets the alternative normal-size layout;
        // every other device gets the default dashboard layout.
        if(Build.DEVICE.toLowerCase(Locale.getDefault()).equals("SCH-I800".toLowerCase(Locale.getDefault()))){
            setContentView(R.layout.activity_dashboard_normal);
        }
        else{
            setContentView(R.layout.activity_dashboard);
        }

        if(Build.VERSION.SDK_INT>=14){
            getActionBar().setHomeButtonEnabled(false);
        }

        buttonHelper=ImmersiveManager.getInstance(this);
        prefs= PreferenceManager.getDefaultSharedPreferences (getApplicationContext());
        prefsEditor=prefs.edit();
        // paidVersion is set to true and committed on every creation, so readers of that flag see
        // it set once the dashboard has started.
        prefsEditor.putBoolean("paidVersion", true);
        prefsEditor.commit();

        consolePager = (ViewPager)findViewById(R.id.DashboardConsolePager);
        if(consolePager!=null) {
            noConsolePager = false;
            // The camera fragment is kept in a field because selectConsole and setTorch call it
            // directly. Pager order fixes the console indices: 0 radar, 1 vox, 2 camera, 3
            // readings, the same numbers the console buttons pass in buttonClicked.
            cameraFragment = new CameraFragment();
            consoleAdapter = new ConsolePagerAdapter(getSupportFragmentManager());
            consoleAdapter.addFragment(RadarFragment.newInstance(R.drawable.gr4_console_radar));
            consoleAdapter.addFragment(new VoxFragment());
            consoleAdapter.addFragment(cameraFragment);
            consoleAdapter.addFragment(new ReadingsFragment());
            consolePager.setAdapter(consoleAdapter);
            consolePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // A swipe selects with slide false because the pager is already on that page;
                    // only the button highlights, stored index and camera activity need updating.
                    selectConsole(position, false);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        else{
            // Without a pager, cameraFragment stays null here and is looked up by layout id in
            // onResume.
            noConsolePager = true;
            cameraFragment = null;
        }

        touchHandler=new PinchZoomHandler(this);

        // The speech fragment has no view and gets the launch intent's extras as arguments; it is
        // added only on first creation because after a recreate the fragment manager restores it,
        // and adding it again would give a second copy.
        if(savedInstanceState==null){
            SpeechFragment sFrag;
            FragmentTransaction ft;
            sFrag=new SpeechFragment();
            sFrag.setArguments(getIntent().getExtras());
            ft = getSupportFragmentManager().beginTransaction();
            ft.add(sFrag, "SpeachFrag");
            ft.commit();
        }

        // The start action is sent only when the service is not already running, so repeated
        // creations do not send it again.
        if(!RadarManager.getInstance().isServiceRunning()){
            RadarManager.getInstance().sendStartAction();
        }


        PopupState popups;
        YoutubePopupFragment dialog;
        // PopupState is a shared flag: the popup is considered at most once until Back clears the
        // flag in onKeyDown, and the hideYoutubePopup preference suppresses it entirely while the
        // flag still gets set.
        popups=PopupState.getInstance();
        if(!popups.isShown()){
            popups.setShown(true);
            boolean hideYoutubePopup=prefs.getBoolean("hideYoutubePopup", false);
            if(!hideYoutubePopup){
                dialog = new YoutubePopupFragment();
                dialog.show(getSupportFragmentManager(), "DashboardActivity");
            }
        }
    }

    @Override
    protected void onResume(){
        // The keep-screen-on flag is added on every resume, so the screen stays lit while the
        // dashboard is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //pause/resume notifications whenever activity is displayed
        EventNotifier.update(this);
        // EventNotifier.update runs before this write, so it sees the flag as left by the last
        // pause or start; the flag is then false while the dashboard is in the foreground.
        prefsEditor.putBoolean("pref_notifications_needed", false);
        prefsEditor.commit();

        // On pager layouts the camera fragment already exists; otherwise it is fetched from the
        // layout by id on the first resume and kept.
        if(cameraFragment==null) {
            cameraFragment=(CameraFragment)getSupportFragmentManager().findFragmentById(R.id.DashboardCamera);
        }

       audioFragment=(AudioRecordFragment)getSupportFragmentManager().findFragmentById(R.id.DashboardAudio);
       // Masking screenLayout with SCREENLAYOUT_SIZE_MASK yields only the size class; on a
       // normal-size screen with the audio fragment in the layout, recording is switched off on
       // every resume.
       if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) && (audioFragment != null)) audioFragment.setRecordEnabled(false);

       nightOverlay=findViewById(R.id.DashboardNightOverlay);
       // Both overlays are raised above their siblings and start hidden on each resume, their
       // buttons off.
       nightOverlay.bringToFront();
       nightOverlay.setVisibility(View.INVISIBLE);
       findViewById(R.id.DashboardBtnNight).setSelected(false);
       findViewById(R.id.DashboardBtnNight).setBackgroundResource(R.drawable.gr4_btn_square_normal);

       torchOverlay=(Button)findViewById(R.id.DashboardTorchOverlay);
       torchOverlay.bringToFront();
       torchOverlay.setVisibility(View.INVISIBLE);
       findViewById(R.id.DashboardBtnTorch).setSelected(false);
       findViewById(R.id.DashboardBtnTorch).setBackgroundResource(R.drawable.gr4_btn_square_normal);

       // The record button's selected state is not reset here, so the hidable audio container,
       // when present, is shown or hidden to match it.
       recordButton=(ImageButton)findViewById(R.id.DashboardBtnRecord);
       audioView=findViewById(R.id.DashboardAudio);
       audioHidableLayout=(RelativeLayout)findViewById(R.id.DashboardAudioHidable);
       if(audioHidableLayout!=null) {
           if(recordButton.isSelected()) {
               audioHidableLayout.setVisibility(View.VISIBLE);
           }
           else{
               audioHidableLayout.setVisibility(View.GONE);
           }
       }

       // The stored console index, 0 (radar) when none is saved, is reapplied with slide true so
       // the pager page matches the highlighted button.
       int selection;
       selection=prefs.getInt("console", 0);
       selectConsole(selection, true);
       IntentFilter bFilter;
       bFilter=new IntentFilter("com.obrarix.gr.grlib.BLIP_VISIBLE");
       // Registered on every resume and unregistered in onPause, so blip broadcasts reach this
       // activity only while it is in the foreground.
       registerReceiver(blipReceiver, bFilter);
        super.onResume();
    }

    @Override
    protected void onPause(){
        //pause/resume notifications whenever activity is displayed
        EventNotifier.update(this);
        // Mirrors onResume: update runs first, then the flag is set true for as long as the
        // dashboard is not in the foreground.
        prefsEditor.putBoolean("pref_notifications_needed", true);
        prefsEditor.commit();
        // The camera page may be detached, so the torch is switched off here; onResume shows it off.
        if(findViewById(R.id.DashboardBtnTorch).isSelected()){
            setTorch(false);
        }

        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // empty catch swallows it and any other exception so super.onPause still runs.
        try{
            unregisterReceiver(blipReceiver);
        }
        catch(Exception ex){}
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // ret is never set true here, so every key, Back included, is also passed to the
        // superclass and its result returned.
        boolean ret=false;
        PopupState popups;
        if(keyCode== KeyEvent.KEYCODE_BACK){
            //allow popups to be displayed again
            popups=PopupState.getInstance();
            // Clearing the shared flag lets the popup be offered again on the next onCreate.
            popups.setShown(false);

            // Only with pref_stop_radar_on_exit set does Back stop the radar service and finish;
            // otherwise the service keeps running after the dashboard is left.
            if(prefs.getBoolean("pref_stop_radar_on_exit", false)){
                //stop radar service on exit
                RadarManager.getInstance().stopRadar();
                finish();
            }
        }

        if(!ret)ret=super.onKeyDown(keyCode, event);

        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean ret;
        ret=false;
        Intent i;
        RadarManager manager;

        // No case sets ret, so the superclass is asked about every item as well and its answer is
        // returned.
        switch (item.getItemId()){
            // The toggle reads the service state at tap time; onPrepareOptionsMenu relabels the
            // item from that same state the next time the menu is prepared.
            case R.id.menu_toggle_radar:
                manager=RadarManager.getInstance();
                if(manager.isServiceRunning()){
                    manager.stopRadar();
                }
                else{
                    manager.sendStartAction();
                }
                break;

            case R.id.menu_settings:
                i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;

            case R.id.menu_help:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.vendor.example/help/app/"));
                startActivity(i);
                break;

        }

        if(!ret)ret=super.onOptionsItemSelected(item);

        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // When the toggle item exists the method returns true without calling the superclass; only
        // a menu lacking the item is passed to super.
        boolean ret;
        ret=false;
        RadarManager manager;

        MenuItem toggle=menu.findItem(R.id.menu_toggle_radar);
        if(toggle!=null){
            ret=true;
            manager=RadarManager.getInstance();
            if(manager.isServiceRunning()){
                toggle.setTitle(R.string.menu_stop_radar);
            }
            else{
                toggle.setTitle(R.string.menu_start_radar);
            }
        }
        else{
            ret=super.onPrepareOptionsMenu(menu);
        }

        return ret;
    }

    /**
     * Each click is reported to the ImmersiveManager first; the view id then picks one action, and
     * ids not listed do nothing more.
     */
    public void buttonClicked(View view){
        buttonHelper.onButtonClicked();
        switch(view.getId()) {
            // Tapping the overlay only hides it; the torch button keeps whatever selected state it
            // had.
            case R.id.DashboardTorchOverlay:
                torchOverlay.setVisibility(View.INVISIBLE);
                break;

            case R.id.DashboardBtnRadar:
                // Console buttons pass slide true so the pager moves to the page; when the page
                // changes the pager fires onPageSelected, which calls selectConsole again with
                // slide false.
                selectConsole(0, true);
                break;

            case R.id.DashboardBtnVox:
                selectConsole(1, true);
                break;

            case R.id.DashboardBtnCam:
                selectConsole(2, true);
                break;

            case R.id.DashboardBtnReadings:
                selectConsole(3, true);
                break;

            // The two drawers share the open handles: opening either drawer hides both handles and
            // closing either shows both again, so from the handles only one drawer frame is open
            // at a time.
            case R.id.DashboardDrawerCloseLogs:
                findViewById(R.id.DashboardDrawerOpenLogs).setVisibility(View.VISIBLE);
                findViewById(R.id.DashboardDrawerOpenOptions).setVisibility(View.VISIBLE);
                findViewById(R.id.DashboardDrawerFrameLogs).setVisibility(View.INVISIBLE);
                break;

            case R.id.DashboardDrawerCloseOptions:
                findViewById(R.id.DashboardDrawerOpenLogs).setVisibility(View.VISIBLE);
                findViewById(R.id.DashboardDrawerOpenOptions).setVisibility(View.VISIBLE);
                findViewById(R.id.DashboardDrawerFrameOptions).setVisibility(View.INVISIBLE);
                break;

            case R.id.DashboardDrawerOpenLogs:
                findViewById(R.id.DashboardDrawerOpenLogs).setVisibility(View.INVISIBLE);
                findViewById(R.id.DashboardDrawerOpenOptions).setVisibility(View.INVISIBLE);
                findViewById(R.id.DashboardDrawerFrameLogs).setVisibility(View.VISIBLE);
                break;

            case R.id.DashboardDrawerOpenOptions:
                findViewById(R.id.DashboardDrawerOpenLogs).setVisibility(View.INVISIBLE);
                findViewById(R.id.DashboardDrawerOpenOptions).setVisibility(View.INVISIBLE);
                findViewById(R.id.DashboardDrawerFrameOptions).setVisibility(View.VISIBLE);
                break;

            case R.id.DashboardBtnTorch:
                ImageButton torchButton;
                torchButton=(ImageButton)view;
                // The button's selected state and background flip first, then setTorch runs; if
                // the camera cannot switch the torch, the overlay appears while the button stays
                // selected.
                if(torchButton.isSelected()){
                    torchButton.setSelected(false);
                    torchButton.setBackgroundResource(R.drawable.gr4_btn_square_normal);
                    setTorch(false);
                }
                else{
                    torchButton.setSelected(true);
                    torchButton.setBackgroundResource(R.drawable.gr4_btn_square_selected);
                    setTorch(true);
                }
                break;

            case R.id.DashboardBtnRecord:
                // Turning off disables recording at once and slides the recorder down by its own
                // height over one second (RELATIVE_TO_SELF 1.0 means a Y offset of one view
                // height); hiding or re-anchoring waits for onAnimationEnd.
                if(recordButton.isSelected()){
                    recordButton.setSelected(false);
                    recordButton.setBackgroundResource(R.drawable.gr4_btn_square_normal);
                    audioFragment.setRecordEnabled(false);
                    slideAnimation = new TranslateAnimation( Animation.ABSOLUTE,0.0f, Animation.ABSOLUTE,0.0f,
                        Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,1.0f );
                    slideAnimation.setDuration(1000);
                    slideAnimation.setAnimationListener(this);
                    audioView.startAnimation(slideAnimation);

                }
                else{
                    // Turning on enables recording and shows the container before the slide, so
                    // the recorder is visible while it moves up from one height below into place.
                    recordButton.setSelected(true);
                    recordButton.setBackgroundResource(R.drawable.gr4_btn_square_selected);
                    audioFragment.setRecordEnabled(true);
                    if(audioHidableLayout!=null){
                        audioHidableLayout.setVisibility(View.VISIBLE);
                    }

                    slideAnimation = new TranslateAnimation( Animation.ABSOLUTE,0.0f, Animation.ABSOLUTE,0.0f,
                        Animation.RELATIVE_TO_SELF,1.0f,Animation.RELATIVE_TO_SELF,0.0f );
                    slideAnimation.setDuration(1000);
                    slideAnimation.setAnimationListener(this);
                    audioView.startAnimation(slideAnimation);
                }
                break;

            case R.id.DashboardBtnNight:
                ImageButton nightButton;
                nightButton=(ImageButton)view;
                if(nightButton.isSelected()){
                    nightButton.setSelected(false);
                    nightButton.setBackgroundResource(R.drawable.gr4_btn_square_normal);
                    nightOverlay.setVisibility(View.INVISIBLE);
                }
                else{
                    nightButton.setSelected(true);
                    nightButton.setBackgroundResource(R.drawable.gr4_btn_square_selected);
                    nightOverlay.setVisibility(View.VISIBLE);
                }

                break;

            case R.id.DashboardHeader:
                LastWordFragment lwf;
                // The header tap asks the LastWordFragment placed in the layout under
                // DashboardLastWord to show its last word.
                lwf = (LastWordFragment) getSupportFragmentManager().findFragmentById(R.id.DashboardLastWord);
                lwf.showLastWord();
                break;

            case R.id.DashboardBtnSensitivity:
                // A new dialog is created on each tap and shown with the tag DashboardActivity,
                // the same tag used for the popup in onCreate.
                SensitivityDialogFragment sensitivityDialog = new SensitivityDialogFragment();
                sensitivityDialog.show(getSupportFragmentManager(), "DashboardActivity");
                break;
        }
    }

    /**
     * Highlights the button for the given index, stores the index as the console preference and,
     * with slide true, moves the pager. The camera fragment is active only for index 2, so
     * selecting 0 deactivates it and selecting 2 activates it. On layouts without a pager nothing
     * happens, and no index is stored either.
     */
    private void selectConsole(int console, boolean slide){
        if(!noConsolePager){
            ((Button)findViewById(R.id.DashboardBtnRadar)).setBackgroundResource(console==0?R.drawable.gr4_btn_main_on:R.drawable.gr4_btn_main_off);
            ((Button)findViewById(R.id.DashboardBtnVox)).setBackgroundResource(console==1?R.drawable.gr4_btn_main_on:R.drawable.gr4_btn_main_off);
            ((Button)findViewById(R.id.DashboardBtnCam)).setBackgroundResource(console==2?R.drawable.gr4_btn_main_on:R.drawable.gr4_btn_main_off);
            ((Button)findViewById(R.id.DashboardBtnReadings)).setBackgroundResource(console==3?R.drawable.gr4_btn_main_on:R.drawable.gr4_btn_main_off);
            prefsEditor.putInt("console",console);
            prefsEditor.commit();
            if(slide) consolePager.setCurrentItem(console);
            cameraFragment.setActive(console==2);
        }
    }

    /**
     * Asks the camera fragment to switch the torch and shows the overlay when it returns false;
     * the torch button's state is left to the caller.
     */
    private void setTorch(boolean on){
        if(!cameraFragment.setTorch(on)){
            torchOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered only between onResume and onPause; each BLIP_VISIBLE broadcast is forwarded to
     * the ImmersiveManager.
     */
    private BroadcastReceiver blipReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            if(intent.getAction().equals("com.obrarix.gr.grlib.BLIP_VISIBLE")){
                buttonHelper.onBlipVisible();
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the pinch-zoom handler first, and the superclass result is returned
        // whatever the handler did.
        touchHandler.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public final void onLongPress() {
        // A long press opens the full-screen radar screen on top of the dashboard.
        Intent i = new Intent(this, FullscreenRadarActivity.class);
        startActivity(i);
    }

    @Override
    public final boolean onZoom(double radians){
        DialFragment dial;
        // The dial is looked up on each call, so on layouts without it the gesture is ignored.
        dial=(DialFragment)getSupportFragmentManager().findFragmentById(R.id.DashboardDial);
        if(dial!=null){
            // The dial turns opposite to the pinch rotation, and false is always returned.
            dial.rotateBy( (float)-radians);
        }
        return false;
    }

    @Override
    public final void onZoomEnd() {
        DialFragment dial;
        // When the pinch ends the dial is told to settle, if this layout has one.
        dial=(DialFragment)getSupportFragmentManager().findFragmentById(R.id.DashboardDial);
        if(dial!=null){
            dial.settleDial();
        }
    }

    @Override
    public void onAnimationStart(Animation arg0) {
        // When the recorder is being shown on a layout without the hidable container, its top
        // alignment is removed (an anchor of 0 clears a RelativeLayout rule) and its bottom
        // aligned to DashboardGrowthArea before the slide starts.
        if(recordButton.isSelected()){
            if(audioHidableLayout==null){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) audioView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.DashboardGrowthArea );
                audioView.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        // When hiding finishes, layouts without the container get the recorder aligned back to the
        // top of DashboardBottomImage with the bottom rule cleared, while layouts with it just set
        // the container to GONE; waiting until the end lets the slide-out play first.
        if(!recordButton.isSelected()){
            if(audioHidableLayout==null){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) audioView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.DashboardBottomImage );
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0 );
                audioView.setLayoutParams(layoutParams);
            }
            else{
                audioHidableLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

}
