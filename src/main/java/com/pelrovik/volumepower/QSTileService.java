/*
 * Provides a Quick Settings tile that flips the same pref_live preference the main screen's switch
 * shows, then broadcasts refresh_values so the accessibility service reloads it. onStartListening
 * sets the tile state from pref_live, and marks the tile unavailable while the service_running
 * preference is false. onTileAdded shows a warning toast when that flag is false.
 */
package com.pelrovik.volumepower;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.pelrovik.volumepowerbutton.R;

public class QSTileService extends TileService {

    @Override
    public void onClick() {
        // Toggle preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean active = prefs.getBoolean("pref_live", false);
        // Flips the stored value. Example: false becomes true and the tile becomes active.
        active = !active;

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("pref_live", active);
        prefsEditor.apply();
        Tile tile = getQsTile();
        // getQsTile can return null outside the listening window, so the tile is only updated when
        // one exists.
        if (tile != null) {
            tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }

        // Refresh values
        Intent intent = new Intent("com.pelrovik.volumepower.ACC_LISTENER_SERVICE");
        intent.putExtra("command", "refresh_values");
        sendBroadcast(intent);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();

        // Update state on notification shade
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean active = prefs.getBoolean("pref_live", false);
        // This reads the key service_running, not the pref_running key that MainActivity writes.
        boolean running = prefs.getBoolean("service_running", false);
        Tile tile = getQsTile();
        if (tile != null) {
            if (running) {
                tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            } else {
                tile.setState(Tile.STATE_UNAVAILABLE);
            }
            tile.updateTile();
        }
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        // Show warning if service not running
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean running = prefs.getBoolean("service_running", false);
        // Warns once when the tile is added; the tile still toggles pref_live after that.
        if (!running) {
            // Display toast
            Toast toast = Toast.makeText(getApplicationContext(),
                    R.string.toast_service_not_running, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
