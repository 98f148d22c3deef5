/*
 * Tests the app picker. A set of fake apps is installed in the shadow package manager, and
 * SelectAppsActivity is opened. Its rows are read as labels with check marks and clicked, and the
 * checked packages are expected to be saved when the activity is destroyed. The saved set goes
 * into whitelist or blacklist depending on pref_filter, and a bound service reloads it. AsyncTask
 * work is normally run inline, so the app list is already loaded when setup() returns.
 */
package com.pelrovik.volumepower;

import static com.pelrovik.volumepower.AppHost.bind;
import static com.pelrovik.volumepower.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrovik.volumepowerbutton.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectAppsActivityTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Installs a package with the given label and a MAIN activity in the given category, which is
     * what makes it show up in intent queries for launcher or home activities.
     */
    private static void install(String packageName, String label, String category) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(main, filter);
    }

    @Before
    public void installApps() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("com.example.home", "Launcher", Intent.CATEGORY_HOME);
        install("com.example.z", "zebra", Intent.CATEGORY_LAUNCHER);
        install("com.example.m", "Mango", Intent.CATEGORY_LAUNCHER);
        install("com.example.a", "Alpha", Intent.CATEGORY_LAUNCHER);
        install("com.example.n", "com.example.n", Intent.CATEGORY_LAUNCHER);
    }

    /** The label of each row, with "+" where its box is checked. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            boolean checked = ((CheckBox) row.findViewById(R.id.checkbox)).isChecked();
            rows.add(((TextView) row.findViewById(R.id.label)).getText() + (checked ? "+" : ""));
        }
        return rows;
    }

    @Test
    public void appListSavesTheCheckedAppsAndTheServiceReloadsThem() throws Exception {
        AccService service = bind(new AppHost.Connection()).get();
        SettingsActivity settings = SettingsActivityTest.open(4);
        tap(settings, "pref_select_apps");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityController<SelectAppsActivity> controller =
                Robolectric.buildActivity(SelectAppsActivity.class, intent).setup();
        ListView list = controller.get().getListView();
        assertEquals(Arrays.asList("Alpha", "Home Screen", "Mango", "zebra"), rows(list));

        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Alpha", "Home Screen", "Mango+", "zebra"), rows(list));
        controller.pause().stop().destroy();
        AppHost.idle();
        assertEquals(Collections.singleton("com.example.m"), prefs.getStringSet("whitelist", null));
        assertEquals(Arrays.asList("com.example.m"), ReflectionHelpers.getField(service, "whitelist"));
    }

    @Test
    public void savedAppsStayCheckedAndTheFilterPicksTheList() {
        prefs.edit().putString("pref_filter", "1")
                .putStringSet("blacklist", Collections.singleton("com.example.z")).apply();
        List<Runnable> loading = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        Robolectric.buildActivity(SelectAppsActivity.class).setup().pause().stop().destroy();
        assertEquals(Collections.singleton("com.example.z"), prefs.getStringSet("blacklist", null));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<SelectAppsActivity> controller =
                Robolectric.buildActivity(SelectAppsActivity.class).setup();
        ListView list = controller.get().getListView();
        assertEquals(controller.get().getString(R.string.pref_select_apps_title),
                controller.get().getActionBar().getTitle());
        assertEquals(Arrays.asList("Alpha", "Home Screen", "Mango", "zebra+"), rows(list));

        list.performItemClick(null, 1, 0);
        controller.pause().stop().destroy();
        assertEquals(new HashSet<>(Arrays.asList("com.example.z", "com.example.home")),
                prefs.getStringSet("blacklist", null));
    }
}
