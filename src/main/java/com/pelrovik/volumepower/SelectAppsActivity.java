/*
 * Shows launchable installed apps, plus the home screen, as a checkable list and stores the
 * checked package names as a string set in the default shared preferences. onCreate reads
 * pref_filter to choose the key: "blacklist" when it equals "1", otherwise "whitelist". It loads
 * the set saved under that key, then starts LoadAppsTask, which builds the label-sorted list off
 * the main thread and pre-checks the saved packages. Taps flip an entry's selected flag. onDestroy
 * writes the flags back only if the task finished, then broadcasts a refresh_lists command to the
 * listener action.
 */
package com.pelrovik.volumepower;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrovik.volumepowerbutton.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists launchable installed apps with checkboxes. The checked packages are saved under the key
 * held in filterMode when the activity is destroyed after the list has loaded.
 */
public class SelectAppsActivity extends ListActivity {

	/**
	 * The adapter starts on the empty list created in onCreate and is filled once by addAll.
	 * Because that adds onto an empty adapter, it ends up holding the same AppEntry objects in the
	 * same order as apps, so one position indexes both.
	 */
	private ArrayAdapter<AppEntry> appAdapter;
	/**
	 * Replaced by the list the task builds; onListItemClick indexes it by row position and
	 * onDestroy reads its selected flags.
	 */
	private ArrayList<AppEntry> apps;
	private ProgressBar progressBar;
	/**
	 * Package names saved under filterMode, read in onCreate and used only to pre-check entries;
	 * names of apps no longer listed are dropped on the next save, since only listed entries are
	 * written.
	 */
	private ArrayList<String> selectedPackages;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Preference key for both reading and saving the selection; onCreate always overwrites this
	 * default.
	 */
	private String filterMode = "blacklist";
	/**
	 * Set only in onPostExecute; onDestroy checks it so that an unloaded, empty list never
	 * replaces the saved set.
	 */
	private boolean appsLoaded = false;

	private static boolean DEBUG_LOGGING = false;

	/**
	 * One row: the label shown, its icon, the package name that is saved, and the checkbox state.
	 */
	class AppEntry {
		private String label = "";
		private Drawable icon = null;
		private String packageName = "";
		private boolean selected = false;

		private AppEntry() {}
	}

	/**
	 * Runs the slow package scan on a background thread; onPreExecute and onPostExecute run on the
	 * main thread, showing the progress bar and then filling the adapter and hiding it.
	 */
	class LoadAppsTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			apps = loadInstalledApps();

			// set checkboxes
			for (int i=0; i<apps.size(); i++) {
				// Marks an entry when its package equals any saved name; e.g. with saved {"a.b"},
				// only the row whose package is a.b starts checked. This costs apps × saved names
				// comparisons.
				AppEntry ae = apps.get(i);
				for (int j=0; j<selectedPackages.size(); j++) {
					if (ae.packageName.equals(selectedPackages.get(j))) {
						apps.get(i).selected = true;
					}
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// Done here rather than in doInBackground so the adapter is changed only on the main
			// thread.
			appAdapter.addAll(apps);
			appAdapter.notifyDataSetChanged();
			appsLoaded = true;
			if (DEBUG_LOGGING) {
				Log.d("MotionScroll", "notifyDataSetChanged()");
			}

			progressBar.setVisibility(View.GONE);
			super.onPostExecute(success);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Returns the home-screen entry plus every package that has a launch intent, is not this app,
	 * and has a label different from its package name, kept in case-insensitive label order.
	 */
	private ArrayList<AppEntry> loadInstalledApps() {

		final PackageManager packageManager = getPackageManager();
		ArrayList<AppEntry> appList = new ArrayList<AppEntry>();

		List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);

		// add the home screen
		ActivityInfo homeInfo = getHomeActivityInfo();
		AppEntry appEntry = new AppEntry();
		appEntry.label = "Home Screen";
		// Checking this row selects the package that handles the home intent.
		appEntry.packageName = homeInfo.packageName;
		appEntry.icon = homeInfo.loadIcon(getPackageManager());
		appList.add(appEntry);
		if (DEBUG_LOGGING) {
			Log.d("MotionScroll", "ADDED PACKAGE: " + appEntry.packageName);
		}

		for (int counter = 0; counter < installedPackages.size(); counter++) {

			PackageInfo packageInfo = installedPackages.get(counter);
			String packageName = packageInfo.packageName;
			String label;

			// only include packages that are launchable
			if (packageManager.getLaunchIntentForPackage(packageName) !=null) {
				// avoid adding this app's package
				if (!packageName.equals(getApplicationContext().getPackageName())) {
					// get label
					label=packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
					// some apps have no real label, so skip those
					// whose label is the same as the package name
					if (!packageName.equals(label)) {
						appEntry = new AppEntry();
						appEntry.label = label;
						appEntry.packageName = packageName;
						appEntry.icon = packageInfo.applicationInfo.loadIcon(getPackageManager());
						if (DEBUG_LOGGING) {
							Log.d("MotionScroll", "ADDED PACKAGE: " + appEntry.packageName);
						}

						// insert sorted by label
						boolean inserted = false;
						// Inserts before the first label that sorts after the new one, ignoring
						// case. "Home Screen" is compared like any other label, so the home row
						// can move. Example: [Alpha, Home Screen, Zeta] plus "maps" compares
						// negative, negative, then positive at Zeta, giving index 2. Equal labels
						// compare as 0, so a later app goes after an earlier one with the same
						// label.
						for (int i=0; i<appList.size(); i++) {
							int compare = appList.get(i).label.compareToIgnoreCase(appEntry.label);
							if (compare > 0) {
								appList.add(i, appEntry);
								inserted = true;
								break;
							}
						}
						// No larger label was found, so the entry belongs at the end.
						if (inserted == false) {
							appList.add(appEntry);
						}
					}
				}
			}

		}

		return appList;
	}

	/**
	 * Resolves the activity that handles MAIN/HOME with no flags; loadInstalledApps uses it for
	 * the first row.
	 */
	ActivityInfo getHomeActivityInfo () {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		return getPackageManager().resolveActivity(intent, 0).activityInfo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// blacklist or whitelist
		String filter = prefs.getString("pref_filter","");
		// An unset preference returns "", so whitelist mode is the default.
		if (filter.equals("1")) {
			filterMode = "blacklist";
			getActionBar().setTitle(R.string.pref_select_apps_title);
		} else {
			filterMode = "whitelist";
			getActionBar().setTitle(R.string.pref_select_apps_title2);
		}

		progressBar = findViewById(R.id.progBar);

		// init list
		selectedPackages = new ArrayList<String>();

		// add items to list
		Set<String> set = prefs.getStringSet(filterMode, Collections.<String>emptySet());
		// Copied into a list so the task can loop over it by index; with the empty default, the
		// empty list made above stays.
		if (!set.isEmpty()) {
			selectedPackages = new ArrayList<String>(set);
		}

		// start with an empty list, filled in by the loading task
		apps = new ArrayList<AppEntry>();
		// apps is still empty here; the task fills the list later.
		appAdapter = new AppListAdapter(this, apps);
		setListAdapter(appAdapter);

		// load the installed apps in the background
		new LoadAppsTask().execute();

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Left before the list loaded: it holds no choices, so the saved set stays.
		if (!appsLoaded) {
			return;
		}
		
		// Gathers the checked packages in list order. If the home package also appears as its own
		// row, the set keeps it once while either row is checked.
		ArrayList<String> appsList = new ArrayList<String>();

		for (int i=0; i<apps.size(); i++) {
			AppEntry ae = apps.get(i);
			if (ae.selected) {
				appsList.add(ae.packageName);
			}
		}

		Set<String> appsSet = new HashSet<String>(appsList);

		// save to shared preferences
		prefsEditor = prefs.edit();
		prefsEditor.putStringSet(filterMode, appsSet);
		// commit writes synchronously, so the new set is stored before the broadcast prompts the
		// service to reread it.
		prefsEditor.commit();

		if (DEBUG_LOGGING) {
			Log.d("MotionScroll", "list saved:" + filterMode);
		}
		
		// tell the accessibility service to refresh its app lists
		Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
		// The receiver reads the "command" extra; refresh_lists asks it to reload the app sets.
		intent.putExtra("command", "refresh_lists");
		sendBroadcast(intent);
		
		if (DEBUG_LOGGING) {
			Log.d("MotionScroll", "refresh_lists command sent");
		}

	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);

		if (DEBUG_LOGGING) {
			Log.d("MotionScroll", "list item clicked: " + position);
		}

		// add/remove this package from the list of selected packages
		AppEntry appEntry = apps.get(position);
		if (appEntry.selected) {
			appEntry.selected = false;
		} else {
			appEntry.selected = true;
			if (DEBUG_LOGGING) {
				Log.d("MotionScroll", "list item selected: " + position);
			}
		}

		// Redraws the rows so getView copies the changed flag into the checkbox.
		appAdapter.notifyDataSetChanged();
	}

	/**
	 * Renders rows from rowlayout, reusing recycled row views with their looked-up children cached
	 * in a ViewHolder tag.
	 */
	private static final class AppListAdapter extends ArrayAdapter<AppEntry> {

		private final Context context;
		private ArrayList<AppEntry> items;

		public AppListAdapter(Context context, ArrayList<AppEntry> items) {
			super(context, R.layout.rowlayout, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Inflates and looks up the child views only when no recycled row is offered; the
			// holder saves later findViewById calls.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Get rowlayout from rowlayout.xml
				rowView = inflater.inflate(R.layout.rowlayout, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.label = rowView.findViewById(R.id.label);
				viewHolder.icon = rowView.findViewById(R.id.icon);

				viewHolder.checkbox = rowView.findViewById(R.id.checkbox);

				rowView.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) rowView.getTag();

			String label = items.get(position).label;
			holder.label.setText(label);
			holder.icon.setImageDrawable(items.get(position).icon);

			// Set on every bind, because a recycled row still shows the previous entry's check
			// state.
			holder.checkbox.setChecked(items.get(position).selected);

			return rowView;
		}

		public static class ViewHolder {
			public TextView label;
			public ImageView icon;
			public CheckBox checkbox;
		}


	}

}
