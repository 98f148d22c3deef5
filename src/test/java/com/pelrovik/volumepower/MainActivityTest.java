/*
 * Robolectric tests of MainActivity started as the launcher would. They cover the order of its
 * preferences, the four-step welcome flow, the live switch, the entries to other screens, the
 * disable dialog and the upgrade purchase flow. Whether the service is bound before launch, or
 * before a pause and resume, decides what the activity shows. Several tests rely on
 * pause().resume() plus idle() to make the activity check the service and billing state again.
 */
package com.pelrovik.volumepower;

import static com.pelrovik.volumepower.AppHost.bind;
import static com.pelrovik.volumepower.AppHost.idle;
import static com.pelrovik.volumepower.AppHost.launch;
import static com.pelrovik.volumepower.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.KeyEvent;

import com.android.billingclient.api.Purchase;
import com.pelrovik.volumepowerbutton.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * isShown is true only when the view and every ancestor are visible and attached, so a hidden
     * welcome container hides all its buttons.
     */
    private static boolean shows(MainActivity main, int id) {
        return main.findViewById(id).isShown();
    }

    @Test
    public void mainScreenOpensWithWelcomeWhileServiceIsOff() {
        MainActivity main = launch().get();

        PreferenceScreen screen = main.getPreferenceScreen();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            keys.add(screen.getPreference(i).getKey());
        }
        assertEquals(Arrays.asList("pref_live", "pref_info", "pref_upgrade", "pref_settings",
                "pref_about", "pref_disable"), keys);
        assertTrue(shows(main, R.id.button));
        assertFalse(main.getActionBar().isShowing());
    }

    @Test
    public void welcomeFlowFollowsTheServiceAnswer() throws Exception {
        // The first welcome button leads to screen two, whose button opens the accessibility
        // settings. The service is then bound and the activity resumed; idling lets queued replies
        // run. Because battery optimisation is still applied, screen four replaces screen two. Its
        // button requests an exemption for this package with a "package:" URI, and the next resume
        // ends the welcome and shows the action bar.
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.button).performClick();
        assertTrue(shows(main, R.id.button2));
        main.findViewById(R.id.button2).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());

        bind(new AppHost.Connection());
        controller.pause().resume();
        idle();
        assertFalse(shows(main, R.id.button2));
        assertTrue(shows(main, R.id.button4));
        main.findViewById(R.id.button4).performClick();
        Intent battery = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + main.getPackageName(), battery.getDataString());
        controller.pause().resume();
        assertFalse(shows(main, R.id.button4));
        assertTrue(main.getActionBar().isShowing());
    }

    @Test
    public void unrestrictedBatteryLeadsToScreenThree() throws Exception {
        // When the package is already exempt from battery optimisation, resuming after binding
        // shows screen three instead of four. Its button closes the welcome directly.
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        shadowOf(main.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(main.getPackageName(), true);
        main.findViewById(R.id.button).performClick();
        bind(new AppHost.Connection());
        controller.pause().resume();
        idle();
        assertTrue(shows(main, R.id.button3));
        main.findViewById(R.id.button3).performClick();
        assertFalse(shows(main, R.id.button3));
        assertTrue(main.getActionBar().isShowing());
    }

    @Test
    public void screenTwoWithoutAnswerShowsToastAndExitFinishes() {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.button).performClick();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(main.getString(R.string.toast_service_not_running2), ShadowToast.getTextOfLatestToast());

        // Exit
        main.findViewById(R.id.button1a).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void liveSwitchFlipsAndTheServiceFollows() throws Exception {
        // The service is bound before launch so the live switch can take effect at once. The first
        // tap checks the switch, changes its title and icon to the off variants, broadcasts
        // refresh_values and makes the service consume volume down. The second tap restores the on
        // variants and lets the key pass again.
        AccService service = bind(new AppHost.Connection()).get();
        MainActivity main = launch().get();
        SwitchPreference live = (SwitchPreference) main.findPreference("pref_live");
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);

        tap(main, "pref_live");
        assertTrue(live.isChecked());
        assertEquals(main.getString(R.string.pref_live_off), live.getTitle());
        assertEquals(R.drawable.off, shadowOf(live.getIcon()).getCreatedFromResId());
        assertTrue(AppHost.commands().contains("refresh_values"));
        assertTrue(service.onKeyEvent(down));

        tap(main, "pref_live");
        assertEquals(main.getString(R.string.pref_live_on), live.getTitle());
        assertEquals(R.drawable.on, shadowOf(live.getIcon()).getCreatedFromResId());
        assertFalse(service.onKeyEvent(down));
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        // Each entry starts a screen, and the test builds that screen from the recorded intent.
        // pref_info and pref_settings open SettingsActivity with menu extras 7 and 4, each giving
        // its own title. pref_about opens InfoActivity, which must start without errors.
        bind(new AppHost.Connection());
        MainActivity main = launch().get();

        tap(main, "pref_info");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(7, intent.getIntExtra("menu", 0));
        SettingsActivity howTo = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("How to use", howTo.getActionBar().getTitle());

        tap(main, "pref_settings");
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(4, intent.getIntExtra("menu", 0));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(main.getString(R.string.pref_behavior), settings.getActionBar().getTitle());

        tap(main, "pref_about");
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(InfoActivity.class, intent).setup();
    }

    @Test
    public void disableStopsTheServiceAndShowsWelcomeAgain() throws Exception {
        // The service is bound and live is on before launch, so the welcome screen starts hidden.
        // Cancelling the dialog changes nothing. Confirming it calls disableSelf, clears
        // pref_live, shows the welcome again and hides the action bar.
        AppHost.Connection connection = new AppHost.Connection();
        bind(connection);
        prefs.edit().putBoolean("pref_live", true).apply();
        MainActivity main = launch().get();

        tap(main, "pref_disable");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(connection.disabled);
        assertFalse(shows(main, R.id.button));

        tap(main, "pref_disable");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(connection.disabled);
        assertFalse(prefs.getBoolean("pref_live", true));
        assertTrue(shows(main, R.id.button));
        assertFalse(main.getActionBar().isShowing());
    }

    private String dialogMessage() {
        // Reads the message of the most recently created alert dialog, whichever action opened it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void upgradeGoesThroughTheStoreAndStaysUnpaidWithoutPurchase() throws Exception {
        bind(new AppHost.Connection());
        prefs.edit().putString("pref_swipe_len", "2").apply();
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        idle();
        assertEquals("4", prefs.getString("pref_swipe_len", ""));

        tap(main, "pref_upgrade");
        assertEquals(main.getString(R.string.upgrade_failed_popup_text), dialogMessage());
        assertFalse(prefs.getBoolean("paid", false));

        Purchase purchase = new Purchase("token", Purchase.PurchaseState.PURCHASED);
        main.billingClient.addPurchase(purchase);
        controller.pause().resume();
        idle();
        assertTrue(prefs.getBoolean("paid", false));
        assertFalse(main.findPreference("pref_upgrade").isEnabled());
        assertEquals(main.getString(R.string.upgrade_success_popup_text), dialogMessage());
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void upgradeBeforeTheStoreAnswersShowsError() {
        // The store has not answered yet: its answers wait on the paused main looper
        shadowOf(Looper.getMainLooper()).pause();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        main.findPreference("pref_upgrade").performClick(main.getPreferenceScreen());
        assertEquals(main.getString(R.string.upgrade_popup_error), dialogMessage());
    }
}
