package com.talrevik.canadamosquesfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.masjid.actions.AppUtils;
import app.masjid.actions.PreferenceStore;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class MainScreenDrawerTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestApi.server();
        new PreferenceStore(RuntimeEnvironment.getApplication()).putBoolean("OTD_EULA_1", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent tapDrawerItem(int id) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_main_layout);
        drawer.openDrawer(GravityCompat.START);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareAndPrivacyItemsAndTheWebsiteButtonStartTheirIntents() {
        Intent share = tapDrawerItem(R.id.nav_share_app);
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Share Masjid Finder App with your friends", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Download the Free App! It is a great App to find nearest Masjids"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nhttp://play.google.com/store/apps/details?id=com.example.masjidfinder"));

        Intent privacy = tapDrawerItem(R.id.nav_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.developer.example/CMF/PrivacyPolicy", privacy.getDataString());

        activity.findViewById(R.id.nav_add_masjid2).performClick();
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://www.website.example", website.getDataString());
    }

    @Test
    public void deviceInfoItemShowsTheDeviceInfoDialog() {
        assertEquals(null, tapDrawerItem(R.id.nav_device_info));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Device Info", ((TextView) dialog.findViewById(R.id.titleTextView)).getText().toString());
        String info = ((TextView) dialog.findViewById(R.id.simpleTextView)).getText().toString();
        assertEquals(AppUtils.getDeviceInfo(activity, "\n\n"), info);
        assertTrue(info.startsWith("Version Name: 1.0\n\nVersion Code: 1\n\nOS Info: "));
    }
}
