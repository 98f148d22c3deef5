/*
 * Robolectric helpers that play the system's part for the other tests. Connection is the system
 * end of an accessibility connection. bind enables, creates and connects AccService through it,
 * and launch starts MainActivity from its launcher intent. tap, commands and idle let tests click
 * preference rows, read the command broadcasts and run queued main-looper work. Queued work only
 * runs when idle or a time advance is called, so callers idle after actions whose effects are
 * posted. The start test uses these helpers together, then prints the main screen's contents and
 * renders it to a PNG.
 */
package com.pelrovik.volumepower;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.pelrovik.volumepowerbutton.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part, played here in Robolectric for the tests and to start the app:
 * {@code mvn -q test -Dtest=AppHost} launches the main screen, connects the accessibility
 * service, adds the quick-settings tile, prints what the main screen shows and saves
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** The system's end of the accessibility connection: holds the service info, sees disableSelf. */
    static class Connection extends IAccessibilityServiceConnection.Default {
        /**
         * Set by bind from the package manager, and replaced whenever the service calls
         * setServiceInfo. getServiceInfo hands back whichever was set last.
         */
        AccessibilityServiceInfo info;
        boolean disabled = false;

        @Override
        public AccessibilityServiceInfo getServiceInfo() {
            return info;
        }

        @Override
        public void setServiceInfo(AccessibilityServiceInfo info) {
            this.info = info;
        }

        @Override
        public void disableSelf() {
            disabled = true;
        }
    }

    /**
     * Runs every task already queued on the main looper without moving the clock. Delayed tasks
     * need a time advance instead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a preference's row. */
    static void tap(PreferenceActivity activity, String key) {
        // A row is matched by object identity with the preference that has this key. A preference
        // that has no row on this screen throws an AssertionError instead of being silently
        // skipped.
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == activity.findPreference(key)) {
                // The click goes through the list, as a real tap would, so the activity's click
                // handling runs. The idle that follows lets any broadcasts or dialogs it posts
                // take effect.
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** The commands the app has broadcast to the service so far. */
    static List<String> commands() {
        // Every broadcast the application has sent so far is scanned in send order. Intents
        // without a "command" extra are skipped, so only service commands are returned.
        List<String> commands = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.hasExtra("command")) {
                commands.add(intent.getStringExtra("command"));
            }
        }
        return commands;
    }

    /** Starts the app as the launcher does. */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent is used rather than a bare class intent, so the activity
        // starts with the same action and category the launcher would give it. setup() then runs
        // create, start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Turns AccService on as Android does: enabled in settings, created, bound and connected. */
    static ServiceController<AccService> bind(Connection connection) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, AccService.class);
        // The service is listed as enabled in secure settings first, so any code that checks the
        // enabled-services setting sees it as on.
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, name.flattenToString());
        Intent intent = new Intent().setComponent(name);
        // The info is built from the resolved service with its meta-data, so the flags and options
        // come from the app's manifest configuration. The service can replace it later through
        // setServiceInfo.
        connection.info = new AccessibilityServiceInfo(
                app.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA), app);
        ServiceController<AccService> controller = Robolectric.buildService(AccService.class, intent).create();
        // The binder returned by onBind is wrapped as the system's client interface, and init
        // hands it the fake connection.
        IAccessibilityServiceClient.Stub.asInterface(controller.get().onBind(intent)).init(connection, 1, null);
        // Connecting is delivered through the main looper, so the idle here is what makes the
        // service actually connected before the controller is returned.
        idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        MainActivity main = launch().get();
        bind(new Connection());
        QSTileService tile = Robolectric.buildService(QSTileService.class).create().get();
        tile.onTileAdded();
        tile.onStartListening();
        idle();

        PreferenceScreen screen = main.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            System.out.println("Main screen: " + screen.getPreference(i).getTitle());
        }
        int[] buttons = {R.id.button, R.id.button2, R.id.button3, R.id.button4};
        for (int i = 0; i < buttons.length; i++) {
            if (main.findViewById(buttons[i]).isShown()) {
                System.out.println("Welcome screen " + (i + 1) + " shows");
            }
        }
        View decor = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Native graphics mode is what makes
        // draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument has no effect on the saved file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-screen.png");
    }
}
