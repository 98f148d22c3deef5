/*
 * Checks that the quick-settings tile reflects whether the service is connected and that clicking
 * it toggles pref_live. Before the service is bound, adding the tile shows the not-running toast
 * and listening marks the tile unavailable. After binding, it is inactive; a click turns live on,
 * and the service then consumes volume down. Another click makes the tile inactive without a new
 * onStartListening call, and keys pass again. Each click is followed by idle so the broadcast to
 * the service is delivered before the service is checked.
 */
package com.pelrovik.volumepower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.view.KeyEvent;

import com.pelrovik.volumepowerbutton.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QSTileServiceTest {

    @Test
    public void tileFollowsTheServiceAndTogglesLive() throws Exception {
        QSTileService tile = Robolectric.buildService(QSTileService.class).create().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(tile);
        tile.onTileAdded();
        assertEquals(tile.getString(R.string.toast_service_not_running), ShadowToast.getTextOfLatestToast());
        tile.onStartListening();
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());

        AccService service = AppHost.bind(new AppHost.Connection()).get();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        AppHost.idle();
        assertTrue(prefs.getBoolean("pref_live", false));
        assertTrue(service.onKeyEvent(down));
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        AppHost.idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertFalse(service.onKeyEvent(down));
    }
}
