/*
 * Checks the NFC share screen on devices with and without NFC. With NFC, the main toolbar item is
 * visible and opens the screen. The screen registers itself as the NDEF push callback and builds a
 * message of the about text plus an application record. A discovered-NDEF intent with that
 * message's mime type must resolve to the same screen, which then shows the text. Without NFC, the
 * item is hidden, and the screen shows a toast and finishes. setUp stores the OTD_EULA_1 flag and
 * grants notification permission before any main screen starts.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import app.masjid.actions.PreferenceStore;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class TouchToShareAppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApi.server();
        new PreferenceStore(app).putBoolean("OTD_EULA_1", true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Sets both the package manager's NFC feature and the shadow's hardware flag, so the app gets
     * the same answer whichever one it checks.
     */
    private void nfc(boolean present) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
        ShadowNfcAdapter.setNfcHardwareExists(present);
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles after setup so work posted during start-up has run before the toolbar menu is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void mainMenuOpensTheScreenWhoseMessageAnotherPhoneShows() {
        nfc(true);
        MainActivity main = startMain();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_nfc).isVisible());
        menu.performIdentifierAction(R.id.action_nfc, 0);
        TouchToShareApp share = Robolectric.buildActivity(TouchToShareApp.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(share.isFinishing());
        // The screen must have registered itself as the NDEF push callback on the default adapter.
        assertEquals(share, shadowOf(NfcAdapter.getDefaultAdapter(share)).getNdefPushMessageCallback());

        // Called directly with a null event because no second device exists in the test.
        NdefMessage message = share.createNdefMessage(null);
        NdefRecord[] records = message.getRecords();
        assertEquals(2, records.length);
        assertEquals(app.getString(R.string.text_about_apps), new String(records[0].getPayload()));
        // The second record must equal an application record built here for the app's package
        // name.
        assertEquals(NdefRecord.createApplicationRecord("com.talrevik.canadamosquesfinder"), records[1]);

        // the receiving phone starts the screen for the message's mime type and shows its text
        Intent beam = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(records[0].toMimeType())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        // The manifest must route a discovered-NDEF intent of the first record's mime type to this
        // screen. Otherwise resolveActivity yields null and the line throws.
        assertEquals(TouchToShareApp.class.getName(), app.getPackageManager().resolveActivity(beam, 0).activityInfo.name);
        // setClass targets the screen directly while keeping the action, type and message extra of
        // the beam intent.
        TouchToShareApp received = Robolectric.buildActivity(TouchToShareApp.class, beam.setClass(app, TouchToShareApp.class)).setup().get();
        assertEquals(app.getString(R.string.text_about_apps), ((TextView) received.findViewById(R.id.textAppInfo)).getText().toString());
    }

    @Test
    public void withoutAnAdapterTheItemIsHiddenAndTheScreenToastsAndCloses() {
        nfc(false);
        Menu menu = ((Toolbar) startMain().findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_nfc).isVisible());

        TouchToShareApp share = Robolectric.buildActivity(TouchToShareApp.class).setup().get();
        // The toast uses a custom layout, so its text is read from the TvToastMessage view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.TvToastMessage);
        assertEquals("NFC is not available", toast.getText().toString());
        assertTrue(share.isFinishing());
    }
}
