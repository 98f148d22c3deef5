/*
 * Robolectric tests that drive AccService the way the system would. Key events go straight to
 * onKeyEvent, gravity readings go through the shadow SensorManager, and commands and screen-state
 * changes arrive as broadcasts. Each test then checks the global actions performed, the wake
 * locks, the preferences or fields. Options must be written before connect, because binding is
 * when the service first reads them. Later changes go through option(), which follows the write
 * with a refresh_values command. Time only moves when later() advances the main looper's clock, so
 * delays such as the long-press timeout are simulated exactly.
 */
package com.pelrovik.volumepower;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static com.pelrovik.volumepower.AppHost.bind;
import static com.pelrovik.volumepower.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Stands in for the system side. bind fills in the service info here, and it records whether
     * the service called disableSelf.
     */
    private final AppHost.Connection connection = new AppHost.Connection();
    private final SensorManager sensors = app.getSystemService(SensorManager.class);
    /**
     * A fake gravity sensor. connect registers it with the shadow SensorManager so the service can
     * find one, and tilt reports readings from it.
     */
    private final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    private ServiceController<AccService> controller;
    private AccService service;

    /**
     * Turns on each named boolean option, then binds the service. Keys not listed keep whatever
     * the shared preferences already hold, which for a fresh test is unset.
     */
    private void connect(String... optionsOn) throws Exception {
        for (String key : optionsOn) {
            prefs.edit().putBoolean(key, true).apply();
        }
        // The sensor is added before binding so that it already exists when the service starts.
        shadowOf(sensors).addSensor(gravity);
        controller = bind(connection);
        service = controller.get();
    }

    /**
     * Returns the service's answer for a bare event with the given action and code. True means the
     * service consumed the key; false means it passes on to the system.
     */
    private boolean key(int action, int code) {
        return service.onKeyEvent(new KeyEvent(action, code));
    }

    /**
     * The global actions the service has performed so far, in the order it performed them.
     */
    private List<Integer> actions() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    /**
     * Advances the main looper's clock by the given time and runs every task that falls due,
     * including delayed callbacks such as long-press or window timeouts.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idling after the broadcast lets the registered receivers run before the test checks
     * anything.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * Sends the service's command broadcast: the action plus a "command" string extra.
     */
    private void command(String command) {
        send(new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE").putExtra("command", command));
    }

    private void option(String key, boolean on) {
        // Writing the value alone is not enough; the refresh_values command that follows makes the
        // running service reread its options.
        prefs.edit().putBoolean(key, on).apply();
        command("refresh_values");
    }

    /** Gravity readings along y, 100 ms apart. */
    private void tilt(float... ys) {
        for (float y : ys) {
            later(100);
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(gravity, new float[] {0, y, 0}).build());
        }
    }

    /**
     * The power state is set to non-interactive before the broadcast, so any check of
     * isInteractive made while handling it already reports off.
     */
    private void screenOff() {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void volumeDownLocksOnShortPressAndOpensPowerDialogOnLongPress() throws Exception {
        connect("pref_live");
        assertTrue(key(ACTION_DOWN, KEYCODE_VOLUME_DOWN));
        assertTrue(key(ACTION_UP, KEYCODE_VOLUME_DOWN));
        assertTrue(key(ACTION_DOWN, KEYCODE_VOLUME_DOWN));
        later(ViewConfiguration.getLongPressTimeout());
        assertTrue(key(ACTION_UP, KEYCODE_VOLUME_DOWN));
        assertEquals(Arrays.asList(GLOBAL_ACTION_LOCK_SCREEN, GLOBAL_ACTION_POWER_DIALOG), actions());
    }

    @Test
    public void keysReachTheSystemOutsideAValidContext() throws Exception {
        // Until pref_live is on, keys pass through. After that, each blocking condition is set and
        // then cleared before the next one is tried, so the final assertion proves that only the
        // last condition was in the way. The conditions are: screen off, music active with its
        // exception option, a call with its exception option, and a non-volume key.
        connect("pref_exception_music", "pref_exception_call");
        assertFalse(key(ACTION_DOWN, KEYCODE_VOLUME_DOWN));
        option("pref_live", true);
        PowerManager power = app.getSystemService(PowerManager.class);
        AudioManager audio = app.getSystemService(AudioManager.class);

        shadowOf(power).setIsInteractive(false);
        assertFalse(key(ACTION_DOWN, KEYCODE_VOLUME_DOWN));
        shadowOf(power).setIsInteractive(true);
        shadowOf(audio).setIsMusicActive(true);
        assertFalse(key(ACTION_DOWN, KEYCODE_VOLUME_DOWN));
        shadowOf(audio).setIsMusicActive(false);
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertFalse(key(ACTION_DOWN, KEYCODE_VOLUME_DOWN));
        audio.setMode(AudioManager.MODE_NORMAL);
        assertFalse(key(ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(key(ACTION_DOWN, KEYCODE_VOLUME_DOWN));
    }

    @Test
    public void volumeUpOpensAThreeSecondWindowForTheSystem() throws Exception {
        connect("pref_live");
        assertTrue(key(ACTION_DOWN, KEYCODE_VOLUME_UP));
        assertTrue(key(ACTION_UP, KEYCODE_VOLUME_UP));
        assertFalse(key(ACTION_DOWN, KEYCODE_VOLUME_UP));
        assertFalse(key(ACTION_DOWN, KEYCODE_VOLUME_DOWN));
        assertFalse(key(ACTION_UP, KEYCODE_VOLUME_DOWN));
        later(3000);
        assertTrue(key(ACTION_DOWN, KEYCODE_VOLUME_DOWN));
        assertEquals(Collections.emptyList(), actions());
    }

    @Test
    public void tiltDownAndUpWakesTheScreenWhileItIsOff() throws Exception {
        connect("pref_live", "pref_sensor");
        screenOff();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        tilt(9, 3, 9);
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertEquals("MyApp:TAG", shadowOf(wake).getTag());
        assertEquals(1, shadowOf(wake).getTimesHeld());

        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void tiltWakesNothingWithoutARecentDropAndUsesHomeOnSamsung() throws Exception {
        connect("pref_live", "pref_sensor");
        screenOff();
        tilt(3, 9);
        tilt(3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 9);
        assertEquals("MyApp:TAG0", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());

        ShadowBuild.setManufacturer("samsung");
        tilt(3, 9);
        assertEquals(Arrays.asList(GLOBAL_ACTION_HOME), actions());
    }

    @Test
    public void partialWakeLockFollowsTheOptions() throws Exception {
        connect("pref_sensor");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        option("pref_live", true);
        assertTrue(lock.isHeld());
        option("pref_live", false);
        assertFalse(lock.isHeld());
        option("pref_live", true);
        option("pref_sensor", false);
        assertFalse(lock.isHeld());
    }

    @Test
    public void connectingAndDestroyingSetTheServiceState() throws Exception {
        connect("pref_live", "pref_sensor");
        assertTrue(prefs.getBoolean("service_running", false));
        assertTrue((connection.info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0);
        command("report");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("ready", sent.get(sent.size() - 1).getStringExtra("message"));

        controller.destroy();
        assertFalse(prefs.getBoolean("service_running", true));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void commandsReloadListsAndReachTheSystem() throws Exception {
        connect();
        send(new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE"));
        prefs.edit().putStringSet("blacklist", Collections.singleton("com.example.a")).apply();
        command("refresh_lists");
        assertEquals(Arrays.asList("com.example.a"), ReflectionHelpers.getField(service, "blacklist"));
        assertEquals(Collections.emptySet(), prefs.getStringSet("whitelist", null));

        command("recents");
        command("disable");
        assertEquals(Arrays.asList(GLOBAL_ACTION_RECENTS), actions());
        assertTrue(connection.disabled);
    }
}
