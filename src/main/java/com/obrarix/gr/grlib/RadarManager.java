/*
 * Controls a radar session: it owns the location tracker, the database access, the MotionTracker
 * and the Ghost list, and turns their activity into stored events and broadcasts. initialize must
 * run once with the Application before getInstance, and it also creates the SensitivitySettings
 * singleton that other code fetches with null. Start and stop go through action codes sent to
 * GRLibActionService (1 to start, 0 to stop), triggered directly or by the broadcasts it listens
 * for; startRadar and resetRadar perform the state changes. During a session, processMotion feeds
 * ghosts round-robin, while speakWord and onGhostVisible report words and blips.
 */
package com.obrarix.gr.grlib;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obrarix.gr.grlib.database.GRDataEvent;
import com.obrarix.gr.grlib.database.GRDataManager;
import com.obrarix.gr.grlib.database.GRDataSession;
import com.obrarix.gr.grlib.database.VocabularyWord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class RadarManager
{
    /**
     * Static so that the static broadcast helpers can reach it; it is set by the constructor.
     */
    private static Application    application     = null;
    private static RadarManager   instance        = null;
    /**
     * A single receiver registered three times, once per action; finalize unregisters it.
     */
    private BroadcastReceiver     stateReceiver   = new BroadcastReceiver() {
                                                          @Override
                                                          public final void onReceive(Context context, Intent intent)
                                                          {
                                                              String action = intent.getAction();
                                                              if (action.equals("com.obrarix.gr.grlib.START_RADAR")) {
                                                                  sendStartAction();
                                                              } else if (action.equals("com.obrarix.gr.grlib.STOP_RADAR")) {
                                                                  stopRadar();
                                                              } else if (action.equals("com.obrarix.gr.grlib.SENSITIVITY_CHANGED")) {
                                                                  // A sensitivity change restarts only a running
                                                                  // session, so the new settings take effect.
                                                                  if (isServiceRunning()) {
                                                                      restartRadar();
                                                                  }
                                                              }
                                                          }
                                                      };
    
    private LocationTracker       locationTracker = null;
    private GRDataManager         database;
    private Intent                serviceIntent;
    public MotionTracker          radar;
    /**
     * Rebuilt by resetRadar with one Ghost per object slot; null until the first reset.
     */
    private List<Ghost>           ghosts;
    /**
     * Slots of wordIndexMap already spoken in this session, so each slot is spoken at most once
     * per start.
     */
    private List<Integer>         shownWordIndices;
    private long                  startTime;
    private boolean               saveEvents      = false;
    private boolean               running         = false;
    private Random                random          = new Random();
    /**
     * Maps a slot to a word index, or to -1 for the 80 empty slots at each end; built by
     * shuffleWordIndices.
     */
    private int[]                 wordIndexMap;
    /**
     * Index of the ghost that receives the next motion sample.
     */
    private int                   ghostCursor;
    /**
     * These three values describe the last reported blip, and onGhostVisible requires all three to
     * change before it reports again.
     */
    private float                 lastSpeed       = 0;
    private float                 lastHeading     = 0;
    private int                   lastLevel       = 0;
    /**
     * Ranges from 0 to 3; RadarTickHandler advances it and resetRadar sets it back to 0.
     */
    private int                   calibrationState = 0;
    
    private RadarManager(Application application, boolean saveEvents)
    {
        this.saveEvents = saveEvents;
        RadarManager.application = application;
        this.locationTracker = new LocationTracker(RadarManager.application);
        this.database = GRDataManager.getInstance(RadarManager.application);
        this.serviceIntent = new Intent(RadarManager.application, GRLibService.class);
        
        this.calibrationState = 0;
       
        // Created here with the Application so that later getInstance(null) calls, such as those
        // in MotionTracker and resetRadar, do not throw.
        SensitivitySettings.getInstance(RadarManager.application);
        
        RadarManager.application.registerReceiver(this.stateReceiver, new IntentFilter("com.obrarix.gr.grlib.START_RADAR"));
        RadarManager.application.registerReceiver(this.stateReceiver, new IntentFilter("com.obrarix.gr.grlib.STOP_RADAR"));
        RadarManager.application.registerReceiver(this.stateReceiver, new IntentFilter("com.obrarix.gr.grlib.SENSITIVITY_CHANGED"));
    }
    
    public static RadarManager getInstance()
    {
        // initialize must be called first; there is no lazy creation, because the Application is
        // needed.
        if (instance == null) {
            throw new IllegalStateException("Instance is null");
        } else {
            return instance;
        }
    }
    
    public static void initialize(Application appContext, boolean saveEvents)
    {
        // Replaces any earlier instance.
        instance = new RadarManager(appContext, saveEvents);
    }
    
    @Override
    protected final void finalize()
            throws Throwable
    {
        application.unregisterReceiver(this.stateReceiver);
        super.finalize();
    }
    
    public final boolean isServiceRunning()
    {
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name across all running services; the loop does not stop early, but the
        // result is the same.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        boolean result = false;
        for (int i = 0; i < services.size(); i++) {
            if ("com.obrarix.gr.grlib.GRLibService".equals((services.get(i)).service.getClassName())) {
                result = true;
            }
        }
        return result;
    }
    
    public static Application getApplication()
    {
        return application;
    }
    
    public final int getCalibrationState()
    {
        return this.calibrationState;
    }
    
    public final void setCalibrationState(int calibrationState)
    {
        this.calibrationState = calibrationState;
        Intent intent = new Intent("com.obrarix.gr.grlib.CALIBRATION_CHANGED");
        intent.putExtra("calibrationState", this.calibrationState);
        application.sendBroadcast(intent);
    }
    
    public final void restartRadar()
    {
        // Both requests go to GRLibActionService as separate service starts, with action code 0
        // followed by 1.
        sendStopAction();
        sendStartAction();
    }
    
    private static void sendStopAction()
    {
        Intent intent = new Intent(application, GRLibActionService.class);
        intent.putExtra("action", 0);
        application.startService(intent);
    }
    
    public final void resetRadar()
    {
        // Stops the service first, then clears the session state. Calibration goes back to 0, and
        // that change is broadcast before RADAR_STOPPED.
        application.stopService(this.serviceIntent);
        this.running = false;
        setCalibrationState(0);
        this.radar = null;
        this.startTime = 0;
        this.shownWordIndices = null;
        this.ghostCursor = 0;
        this.ghosts = new ArrayList<Ghost>();
        // The object count is raw * 4 + 1 from the settings, for example 21 with the default raw
        // value 5. Ghost ids equal their list index, which onGhostVisible relies on.
        int max = (int) SensitivitySettings.getInstance(null).getScaledValue(4);
        for (int i = 0; i < max; i++) {
            this.ghosts.add(new Ghost(this, i));
        }
        Intent intent = new Intent("com.obrarix.gr.grlib.RADAR_STOPPED");
        application.sendBroadcast(intent);
    }
    
    public static void sendStartAction()
    {
        Intent intent = new Intent(application, GRLibActionService.class);
        intent.putExtra("action", 1);
        application.startService(intent);
    }
    
    public final void startRadar()
    {
        // Resetting first gives each start fresh ghosts, calibration 0 and an empty spoken list.
        // It also broadcasts RADAR_STOPPED before RADAR_STARTED.
        resetRadar();
        this.radar = new MotionTracker(this);
        this.startTime = System.currentTimeMillis();
        this.shownWordIndices = new ArrayList<Integer>();
        // The vocabulary is filled before the shuffle, so the slot map is sized with the real word
        // count.
        if (this.database.getWordCount() == 0) {
            this.database.populateVocabulary();
        }
        shuffleWordIndices();
        if (this.saveEvents) {
            // The session is keyed by this start time, which deleteSession compares against to
            // detect the current session.
            this.database.insertSession(new GRDataSession(this.startTime, SensitivitySettings.getInstance(null)));
        }
        application.startService(this.serviceIntent);
        this.running = true;
        Intent intent = new Intent("com.obrarix.gr.grlib.RADAR_STARTED");
        application.sendBroadcast(intent);
        broadcastLogChange();
    }
    
    public final void stopRadar()
    {
        sendStopAction();
    }
    
    // Simulate Motion
    public final void simulateMotion()
    {        
        // Update the radar
        if (this.radar != null) {
            this.radar.updateMotion(random.nextFloat(), random.nextFloat(), random.nextFloat());
        }
    }
    
    public final void speakWord()
    {
        if ((this.radar != null)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
            boolean enabled = preferences.getBoolean("pref_speak_during_warmup", true);
            // Before calibration state 3, words are spoken only when the warm-up preference allows
            // it (default true); in state 3 they are always allowed.
            if (enabled || this.calibrationState == 3) {
                MotionTracker tracker = this.radar;
                float x = tracker.velocityX / tracker.maxVelocityX;
                float y = tracker.velocityY / tracker.maxVelocityY;
                float z = tracker.velocityZ / tracker.maxVelocityZ;
                // f is the largest normalised axis velocity; the open-interval check below drops 0
                // and 1.
                float f = Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z)));
                if (f > 0.0D && f < 1.0D) {
                    // Example with 40 words: there are 200 slots, and f = 0.5 gives slot 100,
                    // which maps to the word at shuffled position 20. An f below 0.4, or at 0.6 or
                    // above, lands in the -1 margins, so no word is spoken.
                    int slotCount = 160 + this.database.getWordCount();
                    int slot = (int) (f * slotCount);
                    // The slot count uses the current word count, while the map was built at
                    // start, so the length check keeps a larger count from indexing past the map.
                    // shownWordIndices stores slot numbers, not word ids.
                    if (slot < this.wordIndexMap.length && this.wordIndexMap[slot] >= 0 && !this.shownWordIndices.contains(slot)) {
                        int wordId = this.wordIndexMap[slot];
                        VocabularyWord vocabWord = this.database.getVocabularyWord(wordId);
                        String word = "";
                        if (vocabWord != null) {
                            word = vocabWord.getWord();
                        }
                        // An unknown id or an empty word produces no event and does not use up the
                        // slot.
                        if (!"".equals(word)) {
                            this.shownWordIndices.add(slot);
                            // Type code 1 marks a spoken word; blips use 2, images 3 and audio 4.
                            GRDataEvent eventData = new GRDataEvent(1, word, this.startTime, this.locationTracker);
                            if (this.saveEvents) {
                                this.database.insertEvent(eventData);
                                broadcastLogChange();
                            }
                            Intent intent = new Intent("com.obrarix.gr.grlib.WORD_SPOKEN");
                            intent.putExtra("grDataEvent", eventData);
                            // The five most recent events are read from the database after the
                            // optional insert above.
                            intent.putParcelableArrayListExtra("grDataEventsLatest5", this.database.getRecentEvents(5, 0));
                            application.sendBroadcast(intent);
                        }
                    }
                }
            }
        }
    }
    
    public final void tickGhosts()
    {
        // The ghosts list is null until the first resetRadar.
        if (this.ghosts != null)
            for (Ghost ghost : this.ghosts)
                ghost.expire();
    }
    
    public final void processMotion()
    {
        MotionTracker tracker = this.radar;
        // Same normalisation as speakWord; a sample in which every axis is under 0.1 is ignored.
        float x = tracker.velocityX / tracker.maxVelocityX;
        float y = tracker.velocityY / tracker.maxVelocityY;
        float z = tracker.velocityZ / tracker.maxVelocityZ;
        
        if (Math.abs(x) < 0.1D && Math.abs(y) < 0.1D && Math.abs(z) < 0.1D) {
            return;
        }
        
        // The wrap limit is read from the settings on each call, while the list was sized at the
        // last reset, so the size check stops a larger limit from indexing past the list. With 21
        // ghosts, cursors 0 to 20 receive samples in turn.
        int ghostCount = (int) SensitivitySettings.getInstance(null).getScaledValue(4);
        if (this.ghostCursor < this.ghosts.size()) {
            this.ghosts.get(this.ghostCursor).addSample(x, y, z);
        }
        this.ghostCursor += 1;
        if (this.ghostCursor >= ghostCount) {
            this.ghostCursor = 0;
        }

        // Samples still reach the ghosts when not running; only the broadcast is gated.
        if (running) {
            Intent intent = new Intent("com.obrarix.gr.grlib.QUCK_MOVEMENT");
            application.sendBroadcast(intent);
        }
    }
    
    private void shuffleWordIndices()
    {
        int wordCount = this.database.getWordCount();
        // Layout: 80 slots of -1, then every word index once in shuffled order, then 80 more -1
        // slots. For example, 3 words give 163 entries, with the words at 80 to 82.
        this.wordIndexMap = new int[160 + wordCount];
        int i;
        for (i = 0; i < 80; i++) {
            this.wordIndexMap[i] = -1;
        }
        Random random = new Random();
        int[] tempIndices = new int[wordCount];
        for (i = 0; i < wordCount; i++) {
            tempIndices[i] = i;
        }
        for (i = 0; i < tempIndices.length; i++) {
            // Swaps each position with a random position anywhere in the array, so every index
            // still appears exactly once.
            int j = random.nextInt(tempIndices.length);
            int k = tempIndices[i];
            tempIndices[i] = tempIndices[j];
            tempIndices[j] = k;
        }
        for (i = 0; i < tempIndices.length; i++) {
            this.wordIndexMap[(80 + i)] = tempIndices[i];
        }
        for (i = 0; i < 80; i++) {
            this.wordIndexMap[(80 + wordCount + i)] = -1;
        }
    }
    
    /**
     * Reports a ghost only when its speed is in (0,1), its heading is in (0,7), and its speed,
     * heading and level all differ from the last reported blip.
     */
    public final void onGhostVisible(Ghost ghost)
    {
        int blipId = ghost.getGhostId();
        int level = ghost.getLevel();
        float speed = ghost.getSpeed();
        float bearing = ghost.getHeading();

        if (this.lastSpeed != speed && this.lastHeading != bearing && this.lastLevel != level && speed > 0.0f && speed < 1.0f && bearing > 0.0f && bearing < 7.0f) {
            // The ghost id indexes the ghosts list, matching how resetRadar numbered them.
            this.ghosts.get(blipId).markPending(true);
            this.lastLevel = level;
            this.lastSpeed = speed;
            this.lastHeading = bearing;
            // Blip data is the level, speed and heading joined by |, for example 2|0.5|3.1.
            GRDataEvent eventData = new GRDataEvent(2, new StringBuilder(String.valueOf(level)).append("|").append(speed).append("|").append(bearing).toString(), this.startTime, this.locationTracker);
            if (this.saveEvents) {
                this.database.insertEvent(eventData);
                broadcastLogChange();
            }
            Intent intent = new Intent("com.obrarix.gr.grlib.BLIP_VISIBLE");
            intent.putExtra("grDataEvent", eventData);
            // The Ghost itself travels in the intent, which requires it to be Parcelable or
            // Serializable.
            intent.putExtra("blipObject", ghost);
            intent.putParcelableArrayListExtra("grDataEventsLatest5", this.database.getRecentEvents(5, 0));
            application.sendBroadcast(intent);
        }
    }
    
    public static void broadcastBlipLost(int blipId)
    {
        Intent intent = new Intent("com.obrarix.gr.grlib.BLIP_LOST");
        intent.putExtra("blipID", blipId);
        application.sendBroadcast(intent);
    }
    
    public final void onImageTaken(String filename)
    {
        // Stores the file name with type code 3; unlike word and blip events, this broadcast
        // carries no recent-events list.
        GRDataEvent eventData = new GRDataEvent(3, filename, this.startTime, this.locationTracker);
        if (this.saveEvents) {
            this.database.insertEvent(eventData);
            broadcastLogChange();
        }
        Intent intent = new Intent("com.obrarix.gr.grlib.IMAGE_TAKEN");
        intent.putExtra("grDataEvent", eventData);
        application.sendBroadcast(intent);
    }
    
    public final void onAudioRecorded(String filename)
    {
        GRDataEvent eventData = new GRDataEvent(4, filename, this.startTime, this.locationTracker);
        if (this.saveEvents) {
            this.database.insertEvent(eventData);
            broadcastLogChange();
        }
        Intent intent = new Intent("com.obrarix.gr.grlib.AUDIO_RECORDED");
        intent.putExtra("grDataEvent", eventData);
        application.sendBroadcast(intent);
    }
    
    public final void broadcastDisplayUpdate()
    {
        // Display updates are sent only while a session runs: resetRadar clears running and the
        // end of startRadar sets it.
        if (running) {
            Intent intent = new Intent("com.obrarix.gr.grlib.DISPLAY_UPDATE");
            application.sendBroadcast(intent);
        }
    }
    
    private static void broadcastLogChange()
    {
        Intent intent = new Intent("com.obrarix.gr.grlib.LOG_CHANGE");
        application.sendBroadcast(intent);
    }
    
    public final void saveEvent(GRDataEvent event)
    {
        database.updateEvent(event);
    }
    
    public final void deleteEvent(GRDataEvent event)
    {
        // The data is read before the row is deleted; when it is non-empty, it is treated as a
        // file path and that file is deleted too.
        String data = database.getEventData(event);
        database.deleteEvent(event);
        if (data != null && !"".equals(data)) {
            new File(data).delete();
        }
        broadcastLogChange();
    }
    
    public final void saveSession(GRDataSession session)
    {
        database.updateSession(session);
    }
    
    public final void deleteSession(GRDataSession session)
    {
        // If this is the current session, a restart through the action service is requested before
        // its files and rows are removed.
        if (session.getStartTime() == this.startTime) {
            sendStopAction();
            sendStartAction();
        }
        // Each entry is treated as a file path, and the files are deleted before the session row.
        List<String> entries = database.getSessionEntries(session);
        for (String entry : entries) {
            new File(entry).delete();
        }
        database.deleteSession(session);
        broadcastLogChange();
    }
    
    public final void addWord(String word)
    {
        database.addWord(word);
    }
    
    public final void deleteWord(String word)
    {
        database.deleteWord(word);
    }
    
    public final void deleteAllWords()
    {
        database.deleteAllWords();
    }
}
