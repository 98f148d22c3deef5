/*
 * An accessibility service that captures the volume keys while the "pref_live" preference is on.
 * Volume-up's first press only shows the volume panel and opens a three-second window in which
 * volume presses reach the system. Volume-down locks the screen on a short press, or opens the
 * power dialog when held past the long-press timeout. While the screen is off and the sensor
 * preference is on, a gravity-sensor listener watches for the device's y reading falling and then
 * rising, and wakes the screen. The shared suppressed flag, cleared by a delayed resetTask on the
 * handler, ties the key and sensor paths together, and an internal receiver takes commands to
 * reload preferences, lists or display size.
 */
package com.pelrovik.volumepower;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccService extends AccessibilityService {
    private SharedPreferences prefs;
    /**
     * Reassigned by loadPreferences, onServiceConnected and onDestroy, so it holds whichever
     * editor was made last.
     */
    SharedPreferences.Editor editor;

    private boolean liveEnabled = false;
    /**
     * Starts true while pref_sensor defaults to false, so the first loadPreferences sees a change
     * whenever the stored value is false; it then releases the wake lock only if held.
     */
    private boolean sensorEnabled = true;
    /**
     * Set for 3000 ms after a volume-up release and for 1000 ms after a sensor drop; while set,
     * volume keys pass through to the system and the sensor rise check may wake the screen.
     */
    private boolean suppressed = false;

    /**
     * Created with no looper argument, so it binds to the looper of the thread that builds the
     * service; resetTask and pendingLongPressTask run there.
     */
    private Handler handler = new Handler();
    private CommandReceiver commandReceiver;
    private ArrayList<String> blacklist;
    private ArrayList<String> whitelist;

    private enum ActionType {
        MOVE, ADJUST, TIMER, PAUSE_TIMER, SET_TIMER, HOME,
        S_UP, S_UP_SLOW, UP, DOWN, S_DOWN_SLOW, S_DOWN, HIDE
    }

    private boolean exceptMusic;
    private boolean exceptCall;
    private BroadcastReceiver screenReceiver;
    private PowerManager.WakeLock wakeLock;
    private SensorManager sensorManager;
    private long lastSensorTime; // ms
    private float lastY;   // in m/s^2
    private float peakY;   // y value when a drop was detected
    /**
     * Single slot for the pending clear of suppressed; every path removes the old task before
     * posting a new one, so only the latest deadline applies.
     */
    private Runnable resetTask;

    private Rect
            testBlackRectMap = new Rect(),
            testWhiteRectMap = new Rect();

    /**
     * Gets one empty Rect in onServiceConnected.
     */
    private ArrayList<Rect> regions = new ArrayList<>();

    private boolean[] ignoringEvents = new boolean[ActionType.values().length];
    private ScratchPoints scratchPoints = new ScratchPoints();
    /**
     * True from a volume-down press until either its release or the long-press task running,
     * whichever comes first.
     */
    private boolean longPressPending = false;
    float[] lastSensorValues = new float[3];

    // Holds scratch values
    private class ScratchPoints {
        private Point
                bd1p0 = new Point(0, 0),
                bd1p1 = new Point(0, 0),
                bd1p2 = new Point(0, 0),
                bd1p3 = new Point(0, 0),
                bd1p4 = new Point(0, 0),
                bd2p0 = new Point(0, 0),
                bd2p1 = new Point(0, 0),
                bd2p2 = new Point(0, 0),
                bd2p3 = new Point(0, 0),
                bd2p4 = new Point(0, 0),
                bd3p0 = new Point(0, 0),
                bd3p1 = new Point(0, 0),
                bd3p2 = new Point(0, 0),
                bd3p3 = new Point(0, 0),
                bd3p4 = new Point(0, 0),
                bd4p0 = new Point(0, 0),
                bd4p1 = new Point(0, 0),
                bd4p2 = new Point(0, 0),
                bd4p3 = new Point(0, 0),
                bd4p4 = new Point(0, 0);

    }

    private int keyCode;
    /**
     * Set from the display's real metrics by the landscape commands; disable_landscape assigns the
     * two dimensions crosswise.
     */
    private int heightPx;
    private int widthPx;
    /**
     * In milliseconds, from ViewConfiguration; delay before a held volume-down opens the power
     * dialog.
     */
    private int longPressTimeout;
    private int statusBarHeight;
    private Runnable pendingLongPressTask;
    /**
     * When a stored set is empty or absent, an empty set is written back with a synchronous commit
     * so the key exists and the list stays empty. Otherwise the set is copied into a new list,
     * because the set returned by getStringSet must not be modified; its order follows the set's
     * iteration order.
     */
    private void loadLists(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        blacklist = new ArrayList<>();
        Set<String> newBlacklist = sp.getStringSet("blacklist", Collections.emptySet());
        if (newBlacklist.isEmpty()) {
            HashSet<String> blacklistSet = new HashSet<>(blacklist);
            SharedPreferences.Editor editor = sp.edit();
            editor.putStringSet("blacklist", blacklistSet);
            editor.commit();
        } else {
            blacklist = new ArrayList<String>(newBlacklist);
        }
        whitelist = new ArrayList<>();
        Set<String> newWhitelist = sp.getStringSet("whitelist", Collections.emptySet());
        if (newWhitelist.isEmpty()) {
            HashSet<String> whitelistSet = new HashSet<>(whitelist);
            SharedPreferences.Editor editor = sp.edit();
            editor.putStringSet("whitelist", whitelistSet);
            editor.commit();
        } else {
            whitelist = new ArrayList<String>(newWhitelist);
        }
    }

    /**
     * Must run after wakeLock is created, since both branches dereference it. The wake lock is
     * taken when sensing is on and live mode turns on, or when sensing itself turns on, and
     * released on the matching turn-off.
     */
    private void loadPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();

        boolean lastLiveEnabled = liveEnabled;
        boolean lastSensorEnabled = sensorEnabled;
        liveEnabled = sp.getBoolean("pref_live", false);
        sensorEnabled = sp.getBoolean("pref_sensor", false);
        // Example: on the first call with pref_live and pref_sensor both true, sensorEnabled stays
        // true so the second branch is skipped, but liveEnabled goes false to true and this branch
        // acquires the lock.
        if(sensorEnabled && liveEnabled != lastLiveEnabled) {
            boolean isHeld = wakeLock.isHeld();
            if (liveEnabled) {
                if (!isHeld) {
                    wakeLock.acquire();
                }
            } else {
                if (isHeld) {
                    wakeLock.release();
                }
            }
        }
        if (sensorEnabled != lastSensorEnabled) {
            if (sensorEnabled) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } else {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }

        exceptMusic = sp.getBoolean("pref_exception_music", false);
        exceptCall = sp.getBoolean("pref_exception_call", false);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; getIdentifier returns 0 when it is missing, and
        // the method then returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {

    }
    @Override
    public void onDestroy(){
        super.onDestroy();

        // unregisterReceiver throws if the receiver was never registered, so each teardown step is
        // guarded on its own and one failure does not skip the rest.
        try{
            unregisterReceiver(commandReceiver);
        } catch (Exception e) {
            // do nothing
        }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            // do nothing
        }
        try {
            sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
            // do nothing
        }

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        // Cleared here and set in onServiceConnected, so the stored flag tracks whether the
        // service is connected.
        editor.putBoolean("service_running", false);
        editor.apply();
    }

    @Override
    public void onInterrupt() {

    }

    // Returning true consumes the key event
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // With live mode off every key goes to the default handling.
        if (!liveEnabled) return super.onKeyEvent(event);

        keyCode = event.getKeyCode();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        boolean consumeEvent = false;

        // The context is invalid when the screen is not interactive, when music plays and
        // exceptMusic is set, or when exceptCall is set and the audio mode is not normal, as
        // during a call or ringing. Invalid contexts leave volume keys unconsumed.
        boolean validContext = true;
        if (!pm.isInteractive()) validContext = false;
        if (exceptMusic && audioMgr.isMusicActive()) validContext = false;
        if (exceptCall && !(audioMgr.getMode() == AudioManager.MODE_NORMAL)) validContext = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // First press only shows the volume panel; presses within the next 3 s reach the system
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (validContext) {
                        // Not suppressed: the press is swallowed. Suppressed: false is returned,
                        // so the system changes the volume.
                        consumeEvent = !suppressed;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (validContext) {
                        if (!suppressed) {
                            // ADJUST_SAME shows the volume panel without changing the level; the
                            // next three seconds of presses then reach the system.
                            audioMgr.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                            handler.removeCallbacks(resetTask);
                            resetTask = new Runnable() {
                                @Override
                                public void run() {
                                    suppressed = false;
                                }
                            };
                            handler.postDelayed(resetTask, 3000);
                            suppressed = true;
                            consumeEvent = true;
                        } else {
                            // Each release inside the window restarts the three-second timer, so a
                            // run of presses keeps it open.
                            handler.removeCallbacks(resetTask);
                            resetTask = new Runnable() {
                                @Override
                                public void run() {
                                    suppressed = false;
                                }
                            };
                            handler.postDelayed(resetTask, 3000);
                        }
                    }
                } else {
                    // Other actions, such as ACTION_MULTIPLE, are swallowed whenever the context
                    // is valid.
                    consumeEvent = validContext;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Long press opens the power dialog, short press locks the screen
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (validContext) {
                        if (suppressed) {
                            // Inside the volume-up window the key goes to the system as a normal
                            // volume change.
                            return false;
                        }
                        pendingLongPressTask = new Runnable() {
                            @Override
                            public void run() {
                                performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                                longPressPending = false;
                            }
                        };
                        // If the key is still down after longPressTimeout ms, the task opens the
                        // power dialog and clears longPressPending, so the later release does
                        // nothing more.
                        handler.postDelayed(pendingLongPressTask, longPressTimeout);
                        longPressPending = true;
                    }
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (validContext) {
                        if (suppressed) {
                            handler.removeCallbacks(resetTask);
                            resetTask = new Runnable() {
                                @Override
                                public void run() {
                                    suppressed = false;
                                }
                            };
                            handler.postDelayed(resetTask, 3000);
                            // A release inside the window also extends it by three seconds.
                            return false;
                        } else {
                            if (longPressPending) {
                                // Released before the long-press task ran: lock the screen and
                                // cancel the task so the power dialog never opens.
                                performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
                                handler.removeCallbacks(pendingLongPressTask);
                                longPressPending = false;
                            }
                        }
                    }
                }
                // Reached for both press and release; in a valid context the key never reaches the
                // system.
                consumeEvent = validContext;
                break;
            default:
                return super.onKeyEvent(event);
        }
        return consumeEvent;
    }

    @Override
    public void onServiceConnected(){
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        editor.putBoolean("service_running", true);
        editor.apply();

        AccessibilityServiceInfo serviceInfo = getServiceInfo();
        // Without this flag the system does not pass key events to onKeyEvent.
        serviceInfo.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(serviceInfo);

        commandReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
        // Not exported, so only broadcasts from this app reach the command receiver.
        registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        regions.add(new Rect());

        // Grab height and width properly depending on api level
        boolean isNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        if (!isNewApi) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
        } else {
            WindowManager windowManager = getApplicationContext().getSystemService(WindowManager.class);
            WindowMetrics windowMetrics = windowManager.getMaximumWindowMetrics();
            int screenWidth = windowMetrics.getBounds().width();
            int screenHeight = windowMetrics.getBounds().height();
        }

        ViewConfiguration viewConfiguration = ViewConfiguration.get(getApplicationContext());
        int touchSlop = viewConfiguration.getScaledTouchSlop();
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
        statusBarHeight = getStatusBarHeight();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so sensor events keep
        // arriving; it is created before loadPreferences, which acquires or releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:TAG0");

        loadPreferences();

        IntentFilter screenFilters = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilters.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenFilters);

        // Until this assignment the activate and deactivate commands skip their sensor work
        // because of the null check.
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
    }

    // Wakes the screen when the device is tilted down and then back up
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                // Gravity along the device's y axis, about 9.8 when held upright and near 0 when
                // flat; the values at index 0 are the x axis.
                final float yValue = event.values[1];
                long deltaT = System.currentTimeMillis() - lastSensorTime;
                // Change in m/s² per millisecond. After registration lastSensorTime is 0, so the
                // first deltaT is far above 500 and that event only records a baseline.
                final float gradient = (event.values[1] - lastY) / deltaT;
                lastSensorTime = System.currentTimeMillis();
                lastY = event.values[1];
                lastSensorValues = event.values;

                if (deltaT < 500) {
                    // A drop: y falls faster than 0.01 per ms to below 5 while x stays within ±5.
                    // Example: y going from 8.0 to 4.0 in 200 ms gives -0.02, which qualifies.
                    if (!suppressed && gradient < -0.01f && yValue < 5 &&
                            event.values[0] > -5 &&
                            event.values[0] < 5) {
                        peakY = yValue;
                        handler.removeCallbacks(resetTask);
                        resetTask = new Runnable() {
                            @Override
                            public void run() {
                                suppressed = false;
                            }
                        };
                        // The rise must come within one second, or the task clears suppressed and
                        // the drop is forgotten.
                        handler.postDelayed(resetTask, 1000);
                        suppressed = true;
                    }
                }
                if (deltaT < 500) {
                    // A rise back above 5 faster than 0.01 per ms after a drop. Example: y from
                    // 4.0 to 7.0 in 200 ms gives 0.015, which qualifies.
                    if (suppressed && gradient > 0.01f && yValue > 5) {

                        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                        if (!powerManager.isInteractive()) {
                            // Samsung devices get the home global action instead of the wake lock.
                            if (Build.MANUFACTURER.equals("samsung")) {
                                performGlobalAction(GLOBAL_ACTION_HOME);
                            } else {
                                // Get the wake lock
                                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                        PowerManager.ON_AFTER_RELEASE, "MyApp:TAG");
                                // Acquire the wake lock
                                wakeLock.acquire();
                                // Release it right away; acquiring it already turned the screen on
                                wakeLock.release();
                            }
                            // Cleared only when the screen was off, so the next wake needs a new
                            // drop.
                            suppressed = false;
                        }
                    }
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    // Screen off starts the tilt-to-wake listener, user present stops it
    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            // Relays screen state as a command to the command receiver. Screen off sends
            // deactivate, which registers the sensor listener; user present sends activate, which
            // removes it.
            Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
            if (Intent.ACTION_SCREEN_OFF.equals(i.getAction())) {
                intent.putExtra("command", "deactivate");
            } else {
                intent.putExtra("command", "activate");
            }
            sendBroadcast(intent);
        }
    }

    /**
     * Dispatches on the "command" extra. A missing extra and several known commands return without
     * any effect; an unknown command also falls through without action.
     */
    class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            if(i.getStringExtra("command") == null){
                return;
            }
            if(i.getStringExtra("command").equals("configuration_changed")){
                return;
            }
            if(i.getStringExtra("command").equals("refresh_live")){
                // Reads only pref_live; unlike refresh_values it leaves the wake lock, sensor flag
                // and exception flags as they were.
                liveEnabled = prefs.getBoolean("pref_live",false);
                return;
            }
            if(i.getStringExtra("command").equals("show_overlay")){
                return;
            }
            if(i.getStringExtra("command").equals("report")){
                // The reply goes out on a different action from the one this receiver listens to.
                Intent reply = new Intent("com.pelrovik.volumepower.ACT_LISTENER_SERVICE");
                reply.putExtra("message","ready");
                sendBroadcast(reply);
                return;
            }
            if(i.getStringExtra("command").equals("refresh_values")){
                loadPreferences();
                return;
            }
            if(i.getStringExtra("command").equals("refresh_graphics")){
                return;
            }
            if(i.getStringExtra("command").equals("refresh_lists")){
                loadLists();
                return;
            }
            if(i.getStringExtra("command").equals("refresh_app_setting")){
                return;
            }
            if(i.getStringExtra("command").equals("enable_landscape")){
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                Display display = windowManager.getDefaultDisplay();
                // Real metrics include system decorations such as the status and navigation bars.
                display.getRealMetrics(displayMetrics);
                widthPx = displayMetrics.widthPixels;
                heightPx = displayMetrics.heightPixels;
                loadPreferences();
                return;
            }
            if(i.getStringExtra("command").equals("disable_landscape")){
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                Display display = windowManager.getDefaultDisplay();
                display.getRealMetrics(displayMetrics);
                heightPx = displayMetrics.widthPixels;
                widthPx = displayMetrics.heightPixels;
                loadPreferences();
                return;
            }
            if(i.getStringExtra("command").equals("activate")){
                // Removes the listener only when live mode and sensing are both on.
                if (liveEnabled && sensorEnabled && sensorManager != null) {
                    sensorManager.unregisterListener(sensorListener);
                }
                return;
            }
            if(i.getStringExtra("command").equals("deactivate")){
                if (liveEnabled && sensorEnabled && sensorManager != null) {
                    sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                            SensorManager.SENSOR_DELAY_NORMAL);
                    // Resetting the time makes the first new event's deltaT exceed 500 ms, so it
                    // only sets a baseline; clearing suppressed drops any half-detected tilt.
                    lastSensorTime = 0;
                    suppressed = false;
                }
                return;
            }
            if(i.getStringExtra("command").equals("recents")){
                performGlobalAction(GLOBAL_ACTION_RECENTS);
                return;
            }
            if(i.getStringExtra("command").equals("disable")){
                // Turns the service off; the system then tears it down, and onDestroy clears
                // service_running.
                disableSelf();
                return;
            }
        }
    }
}
