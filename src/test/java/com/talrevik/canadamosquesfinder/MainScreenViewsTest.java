/*
 * Starts the main screen through ScreenStart.main() and checks its views. It checks the Hijri date
 * text, that the eight buttons are shown and clickable, that the drawer starts closed and lists
 * its items once opened, and that the options items appear when NFC is present and each opens its
 * screen.
 */
package com.talrevik.canadamosquesfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.talrevik.canadamosquesfinder.sections.Announcements;
import com.talrevik.canadamosquesfinder.sections.TouchToShareApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.List;

import app.masjid.actions.AppConfig;
import testsupport.ScreenStart;

/** The main screen as the app starts: the Hijri date line, the eight buttons, the drawer and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenViewsTest {

    @Test
    public void showsHijriDateEightButtonsAndDrawer() throws Exception {
        MainActivity main = ScreenStart.main();
        String date = ((TextView) main.findViewById(R.id.txtShowTime)).getText().toString();
        // The date must look like "*Friday, 3 <month> 14NN", where the month comes from
        // AppConfig.islamicMonthNames and the year falls between 1400 and 1499.
        assertTrue(date, date.matches("\\*\\w+, \\d+ (" + String.join("|", AppConfig.islamicMonthNames) + ") 14\\d\\d"));
        for (int id : new int[]{R.id.nav_nearby_masjids, R.id.nav_time_masjids_map, R.id.nav_favorite_masjids, R.id.nav_time_prayers,
                R.id.nav_add_masjid, R.id.nav_date_converter, R.id.nav_tasbih, R.id.nav_add_masjid2}) {
            View button = main.findViewById(id);
            assertTrue(button.isShown() && button.hasOnClickListeners());
        }
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertFalse(drawer.isShown());
        ((DrawerLayout) main.findViewById(R.id.drawer_main_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScreenStart.texts(drawer).startsWith("Islamic Events\nAnnouncements\nSaved Tasbihs\nSettings\nHelp\nAbout\n"));
    }

    @Test
    public void optionsMenuShowsNfcAndAnnouncementsAndOpensThem() throws Exception {
        // Both NFC hardware and the NFC system feature are reported, so the Touch to share item
        // appears ahead of Announcements.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity main = ScreenStart.main();
        assertEquals(List.of("Touch to share", "Announcements"), ScreenStart.menu(main));
        shadowOf(main).clickMenuItem(R.id.action_nfc);
        // The screen started by the NFC item must be a TouchToShareApp that is still open after it
        // starts.
        assertFalse(ScreenStart.next(main, TouchToShareApp.class).isFinishing());
        shadowOf(main).clickMenuItem(R.id.action_announcements);
        ScreenStart.next(main, Announcements.class);
    }
}
