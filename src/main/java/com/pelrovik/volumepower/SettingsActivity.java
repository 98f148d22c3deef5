/*
 * Preference screen whose content depends on the integer "menu" extra: 4 loads the behavior
 * preferences, 7 the how-to-use screen, and 8 the info screen with three click handlers. While
 * resumed, it listens for shared-preference changes. For each known key it refreshes the summary
 * from a matching string array and broadcasts a command to the listener action. When paid is
 * false, some switches and lists are forced back and an upgrade dialog is shown.
 */
package com.pelrovik.volumepower;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ListView;

import com.pelrovik.volumepowerbutton.R;

public class SettingsActivity extends PreferenceActivity implements 
    SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * When true, onCreate treats the app as paid without reading the "paid" preference.
	 */
	private boolean paidOverride = false;
	/**
	 * Read once in onCreate, so a later change to the "paid" preference takes effect only when the
	 * activity is recreated.
	 */
	private boolean paid;
	/**
	 * Nothing shown sets this to true, so the log calls it guards do not run.
	 */
	private boolean debugLogging = false;
	/**
	 * Defaults to 0 when the extra is missing; the switch has no default branch, so any value
	 * other than 4, 7 or 8 loads no preferences.
	 */
	private int menuId;

	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {  
		
		// get the intent and reason for opening this activity
		Intent intent = getIntent();
		if (intent != null) {
			menuId = intent.getIntExtra("menu", 0);
			if (debugLogging) {
				Log.d("MotionScroll", "menu = " + menuId);
			}

			// set theme
			if ((menuId == 7) || (menuId == 8)) {
				// setTheme has to come before super.onCreate to apply to the window, which is why
				// the intent is read first.
				this.setTheme(R.style.AppTheme1);
			}
		}

		super.onCreate(savedInstanceState);
		
		// check if paid version
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!paidOverride) {
			paid = prefs.getBoolean("paid", false);
		} else {
			paid = true;
		}
		
		if (debugLogging) {
			Log.d("MotionScroll", "paid = " + paid);
		}

		ListView listView = getListView();
		// Hides the list dividers between preference rows.
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));  // set to transparent color
		listView.setDividerHeight(0);  // set height

		// get the current preferences
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// load with corresponding preferences xml with check
		switch (menuId) 
		{
		case 4: 
			addPreferencesFromResource(R.xml.preferences_behavior);

			// set title to pref name
			getActionBar().setTitle(R.string.pref_behavior);		
			break;
		case 7:
		    addPreferencesFromResource(R.xml.preferences_how_to_use);
		    getActionBar().setTitle("How to use");
		    break;
		case 8:
		    addPreferencesFromResource(R.xml.preferences_info);
		    getActionBar().setTitle(R.string.pref_lock);

			Preference p1 = findPreference("pref_battery_1");
			// Each click listener returns false, so the preference's own click handling also runs
			// after the intent is sent.
			p1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// Opens the system list of battery optimization exceptions.
					Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					startActivity(intent);
					return false;
				}
			});
			
			Preference p3 = findPreference("pref_battery_3");
			p3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// toggle recents
					Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
					intent.putExtra("command", "recents");
					sendBroadcast(intent);
					if (debugLogging) {
						Log.d("MotionScroll", "recents command sent");
					}
					return false;
				}
			});
			
			Preference p4 = findPreference("pref_battery_4");
			p4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// open the website in a browser
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://www.dontkillmyapp.com"));
					startActivity(intent);
					return false;
				}
			});
			break;
		}
	}

	@Override
	protected void onPause()
    {
		super.onPause();
        // Paired with the registration in onResume, so changes are handled only while this screen
        // is in front; changes made while it is paused send no broadcasts.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
	protected void onResume()
    {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
	
	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Dispatches on the changed key. When it reverts a value with setChecked or setValue, that
     * stores a new value and raises this callback again for the same key, and the branches below
     * end that second pass without looping.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
		if (debugLogging) {
			Log.d("MotionScroll", "key = " + key);
		}

    	// The stored value is an index string; e.g. "2" selects the third entry of
    	// pref_size_entries as the summary. A value that is not a number throws
    	// NumberFormatException here.
    	if (key.equals("pref_size")) {
    		Preference dp = findPreference(key);
    		String strVal = sharedPreferences.getString(key, "");
    		int i = Integer.parseInt(strVal);
    		dp.setSummary(getResources().getStringArray(R.array.pref_size_entries)[i]);
    		
			// refresh graphics
			Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
			// Size and cursor changes send refresh_graphics rather than refresh_values.
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);
			
			if (debugLogging) {
				Log.d("MotionScroll", "refresh_graphics command sent");
			}

    	} else if (key.equals("pref_cursor_color")) {
    		Preference dp = findPreference(key);
    		String strVal = sharedPreferences.getString(key, "");
    		int i = Integer.parseInt(strVal);
    		// Same index lookup as pref_size, against the cursor color entries.
    		dp.setSummary(getResources().getStringArray(R.array.pref_cursor_color_entries)[i]);
    		
			// refresh graphics
			Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);
			
			if (debugLogging) {
				Log.d("MotionScroll", "refresh_graphics command sent");
			}

    	} else if (key.equals("pref_cursor_stroke")) {
    		Preference dp = findPreference(key);
    		String strVal = sharedPreferences.getString(key, "");
    		int i = Integer.parseInt(strVal);
    		dp.setSummary(getResources().getStringArray(R.array.pref_cursor_stroke_entries)[i]);
    		
			// refresh graphics
			Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);
			
			if (debugLogging) {
				Log.d("MotionScroll", "refresh_graphics command sent");
			}

    	} else if (key.equals("pref_cursor_dot")) {
    		Preference dp = findPreference(key);
    		String strVal = sharedPreferences.getString(key, "");
    		int i = Integer.parseInt(strVal);
    		dp.setSummary(getResources().getStringArray(R.array.pref_cursor_dot_entries)[i]);
    		
			// refresh graphics
			Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);
			
			if (debugLogging) {
				Log.d("MotionScroll", "refresh_graphics command sent");
			}

    	} else if (key.equals("pref_cursor_alpha")) {
    		Preference dp = findPreference(key);
    		String strVal = sharedPreferences.getString(key, "");
    		int i = Integer.parseInt(strVal);
    		dp.setSummary(getResources().getStringArray(R.array.pref_cursor_alpha_entries)[i]);
    		
			// refresh graphics
			Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_graphics");
			sendBroadcast(intent);
			
			if (debugLogging) {
				Log.d("MotionScroll", "refresh_graphics command sent");
			}

    	} else if (key.equals("pref_show_scroll")) {
    		// Unpaid: when the user turns the switch on, it is still checked here, so no dialog
    		// appears yet. setChecked(false) then stores false and raises this callback again. On
    		// that pass the switch is off, so the dialog is shown, and the repeated
    		// setChecked(false) changes nothing, which ends the chain. No refresh is sent.
    		if (!paid) {
				SwitchPreference cbp = (SwitchPreference)findPreference(key);
		    	if (!cbp.isChecked()) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    		builder.setTitle(R.string.upgrade_popup_title);
		    		builder.setCancelable(true);	
		    		builder.setMessage(R.string.upgrade_popup_text);
		    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			dialog.cancel();
			    		}
		    		};
		    		builder.setPositiveButton(R.string.upgrade_popup_ok, dialogClickListener);		          
		    		AlertDialog alert = builder.create();
		    		alert.show();
		    	}
		    	cbp.setChecked(false);
    			return;
    		}

    		// Only the paid path reaches here, so the service rereads its values.
    		Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
    		intent.putExtra("command", "refresh_values");
    		sendBroadcast(intent);
			
			if (debugLogging) {
				Log.d("MotionScroll", "refresh_values command sent");
			}

    	} else if (key.equals("pref_landscape_enabled")) {
			// check if this device has landscape mode
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getRealMetrics(metrics);
			// Compares the real display size in its current rotation; a width smaller than the
			// height, e.g. 1080×2340, sends only refresh_values and returns without
			// enable_landscape or disable_landscape.
			if (metrics.widthPixels < metrics.heightPixels) {

				// refresh values
				Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
				intent.putExtra("command", "refresh_values");
				sendBroadcast(intent);

				if (debugLogging) {
					Log.d("MotionScroll", "refresh_values command sent");
				}

				return;
			}

    		SwitchPreference cbp;
    		cbp = (SwitchPreference)findPreference(key);

    		// if landscape enabled is set to true, send a command to the service
    		if (cbp.isChecked()) {
        		Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
        		intent.putExtra("command", "enable_landscape");
        		sendBroadcast(intent);
        		
    			if (debugLogging) {
    				Log.d("MotionScroll", "enable_landscape command sent");
    			}

    		} else if (!cbp.isChecked()) { // send corresponding command when set to false
        		Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
        		intent.putExtra("command", "disable_landscape");
        		sendBroadcast(intent);
        		
    			if (debugLogging) {
    				Log.d("MotionScroll", "disable_landscape command sent");
    			}
    		}
    		
    	} else if (key.equals("pref_exception_music")) {
    		// Same unpaid revert-and-dialog sequence as pref_show_scroll.
    		if (!paid) {
				SwitchPreference cbp = (SwitchPreference)findPreference(key);
		    	if (!cbp.isChecked()) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    		builder.setTitle(R.string.upgrade_popup_title);
		    		builder.setCancelable(true);	
		    		builder.setMessage(R.string.upgrade_popup_text);
		    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			dialog.cancel();
			    		}
		    		};
		    		builder.setPositiveButton(R.string.upgrade_popup_ok, dialogClickListener);		          
		    		AlertDialog alert = builder.create();
		    		alert.show();
		    	}
		    	cbp.setChecked(false);
    			return;
    		}

    		Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
    		intent.putExtra("command", "refresh_values");
    		sendBroadcast(intent);
			
			if (debugLogging) {
				Log.d("MotionScroll", "refresh_values command sent");
			}
    	    		
    	} else if (key.equals("pref_exception_call")) {
    		// Same unpaid revert-and-dialog sequence as pref_show_scroll.
    		if (!paid) {
				SwitchPreference cbp = (SwitchPreference)findPreference(key);
		    	if (!cbp.isChecked()) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    		builder.setTitle(R.string.upgrade_popup_title);
		    		builder.setCancelable(true);	
		    		builder.setMessage(R.string.upgrade_popup_text);
		    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			dialog.cancel();
			    		}
		    		};
		    		builder.setPositiveButton(R.string.upgrade_popup_ok, dialogClickListener);		          
		    		AlertDialog alert = builder.create();
		    		alert.show();
		    	}
		    	cbp.setChecked(false);
    			return;
    		}

    		Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
    		intent.putExtra("command", "refresh_values");
    		sendBroadcast(intent);
			
			if (debugLogging) {
				Log.d("MotionScroll", "refresh_values command sent");
			}
    	    		

    	} else if (key.equals("pref_sensor")) {

    		// No paid check and no summary update; the service is only asked to reread its values.
    		Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
    		intent.putExtra("command", "refresh_values");
    		sendBroadcast(intent);
    		
			if (debugLogging) {
				Log.d("MotionScroll", "refresh_values command sent");
			}

    	} else if (key.equals("pref_swipe_len")) {
    		if (!paid) {
		    	// Unpaid: any other value is set back to "4" and the dialog is shown. setValue
		    	// raises this callback again, and that pass sees "4" and returns at once. Neither
		    	// pass updates the summary or broadcasts.
		    	ListPreference lbp = (ListPreference)findPreference(key);
    			// reset to the free value when unpaid
    			if (lbp.getValue().equals("4")) {
	    			return;
    			} else {
    				lbp.setValue("4");
    	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    		builder.setTitle(R.string.upgrade_popup_title);
    	    		builder.setCancelable(true);	
    	    		builder.setMessage(R.string.upgrade_popup_text);
    	    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    	    		@Override
	    	    		public void onClick(DialogInterface dialog, int which) {
	    	    			dialog.cancel();
	    	    		}
    	    		};
    	    		builder.setPositiveButton(R.string.upgrade_popup_ok, dialogClickListener);		          
    	    		AlertDialog alert = builder.create();
    	    		alert.show();
    			}
    	    	return;
    		}
	    	
    		// Paid path: the summary is set by index as with pref_size, then refresh_values is
    		// sent.
    		Preference dp = findPreference(key);
    		String strVal = sharedPreferences.getString(key, "");
    		int i = Integer.parseInt(strVal);
    		dp.setSummary(getResources().getStringArray(R.array.pref_swipe_len_entries)[i]);

			// refresh values
			Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);
			
			if (debugLogging) {
				Log.d("MotionScroll", "refresh_values command sent");
			}

    	} else if (key.equals("pref_swipe_timeout")) {
    		if (!paid) {
		    	// Same unpaid handling as pref_swipe_len, with "1" as the value kept.
		    	ListPreference lbp = (ListPreference)findPreference(key);
    			// reset to the free value when unpaid
    			if (lbp.getValue().equals("1")) {
	    			return;
    			} else {
    				lbp.setValue("1");
    	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    		builder.setTitle(R.string.upgrade_popup_title);
    	    		builder.setCancelable(true);	
    	    		builder.setMessage(R.string.upgrade_popup_text);
    	    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    	    		@Override
	    	    		public void onClick(DialogInterface dialog, int which) {
	    	    			dialog.cancel();
	    	    		}
    	    		};
    	    		builder.setPositiveButton(R.string.upgrade_popup_ok, dialogClickListener);		          
    	    		AlertDialog alert = builder.create();
    	    		alert.show();
    			}
    	    	return;
    		}
	    	
    		// Paid path: the summary is set by index into the swipe timeout entries, then
    		// refresh_values is sent.
    		Preference dp = findPreference(key);
    		String strVal = sharedPreferences.getString(key, "");
    		int i = Integer.parseInt(strVal);
    		dp.setSummary(getResources().getStringArray(R.array.pref_swipe_timeout_entries)[i]);

			// refresh values
			Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);
			
			if (debugLogging) {
				Log.d("MotionScroll", "refresh_values command sent");
			}

    	} else if (key.equals("pref_min_speed")) {
    		// No paid check; the summary is set by index into the minimum speed entries, then
    		// refresh_values is sent.
    		Preference dp = findPreference(key);
    		String strVal = sharedPreferences.getString(key, "");
    		int i = Integer.parseInt(strVal);
    		dp.setSummary(getResources().getStringArray(R.array.pref_min_speed_entries)[i]);

			// refresh values
			Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
			intent.putExtra("command", "refresh_values");
			sendBroadcast(intent);
			
			if (debugLogging) {
				Log.d("MotionScroll", "refresh_values command sent");
			}

    	} else {
    		// Keys not listed above, including those written by other screens, are ignored.
    		return;
    	}
    }
}
