/*
 * Tests SettingsActivity opened on a given menu screen. Preference values are set directly, and
 * the tests check the summaries, the stored values, the dialogs shown and the commands broadcast
 * to the service. Without the paid flag, some changes are refused: the stored value stays or is
 * replaced and a dialog appears. With the flag, changes pass through and send refresh_values.
 * Landscape commands depend on the current configuration, and the battery screen's entries start
 * system screens, ask the service for the recents action, or open a web page.
 */
package com.pelrovik.volumepower;

import static com.pelrovik.volumepower.AppHost.bind;
import static com.pelrovik.volumepower.AppHost.commands;
import static com.pelrovik.volumepower.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.pelrovik.volumepowerbutton.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Builds and sets up SettingsActivity with the given "menu" extra. SelectAppsActivityTest also
     * uses it to reach screen 4.
     */
    static SettingsActivity open(int menu) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        return Robolectric.buildActivity(SettingsActivity.class, intent.putExtra("menu", menu)).setup().get();
    }

    private static void check(SettingsActivity settings, String key, boolean on) {
        ((SwitchPreference) settings.findPreference(key)).setChecked(on);
    }

    /**
     * Casts without checking, so a key that does not belong to a ListPreference fails with a
     * ClassCastException.
     */
    private static ListPreference list(SettingsActivity settings, String key) {
        return (ListPreference) settings.findPreference(key);
    }

    @Test
    public void changedSettingShowsItsEntryAndReachesTheService() throws Exception {
        bind(new AppHost.Connection());
        SettingsActivity settings = open(4);

        list(settings, "pref_size").setValue("2");
        assertEquals("Large", list(settings, "pref_size").getSummary());
        list(settings, "pref_min_speed").setValue("0");
        assertEquals("Slow", list(settings, "pref_min_speed").getSummary());
        list(settings, "pref_cursor_alpha").setValue("1");
        assertEquals("50 percent", list(settings, "pref_cursor_alpha").getSummary());
        check(settings, "pref_sensor", true);
        assertEquals(Arrays.asList("refresh_graphics", "refresh_values", "refresh_graphics", "refresh_values"),
                commands());
        AppHost.idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        list(settings, "pref_filter").setValue("1");
        assertEquals(4, commands().size());
    }

    @Test
    public void unpaidLimitsHold() {
        SettingsActivity settings = open(4);
        for (String key : new String[] {"pref_show_scroll", "pref_exception_music", "pref_exception_call"}) {
            check(settings, key, true);
            assertFalse(prefs.getBoolean(key, true));
        }
        list(settings, "pref_swipe_len").setValue("5");
        list(settings, "pref_swipe_timeout").setValue("3");
        assertEquals("4", prefs.getString("pref_swipe_len", ""));
        assertEquals("1", prefs.getString("pref_swipe_timeout", ""));
        assertEquals(5, ShadowDialog.getShownDialogs().size());
        assertEquals(Collections.emptyList(), commands());
    }

    @Test
    public void paidChangesPass() {
        prefs.edit().putBoolean("paid", true).apply();
        SettingsActivity settings = open(4);
        check(settings, "pref_exception_call", true);
        list(settings, "pref_swipe_len").setValue("5");
        list(settings, "pref_swipe_timeout").setValue("3");

        assertTrue(prefs.getBoolean("pref_exception_call", false));
        assertEquals("Very long", list(settings, "pref_swipe_len").getSummary());
        assertEquals("3 s", list(settings, "pref_swipe_timeout").getSummary());
        assertEquals(Collections.nCopies(3, "refresh_values"), commands());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void landscapeCommandsOnlyOnAWideDisplay() {
        SettingsActivity settings = open(4);
        check(settings, "pref_landscape_enabled", true);
        assertEquals(Arrays.asList("refresh_values"), commands());

        RuntimeEnvironment.setQualifiers("+land");
        check(settings, "pref_landscape_enabled", false);
        check(settings, "pref_landscape_enabled", true);
        assertEquals(Arrays.asList("refresh_values", "disable_landscape", "enable_landscape"), commands());
    }

    @Test
    public void batteryScreenOpensSettingsRecentsAndWebPage() throws Exception {
        AccService service = bind(new AppHost.Connection()).get();
        SettingsActivity battery = open(8);
        assertEquals(battery.getString(R.string.pref_lock), battery.getActionBar().getTitle());

        tap(battery, "pref_battery_1");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(battery).getNextStartedActivity().getAction());
        tap(battery, "pref_battery_3");
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_RECENTS),
                shadowOf(service).getGlobalActionsPerformed());
        tap(battery, "pref_battery_4");
        Intent web = shadowOf(battery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.dontkillmyapp.com", web.getDataString());
    }
}
