/*
 * Shares app information over NFC through Android Beam. When another device is touched,
 * createNdefMessage builds a message containing a MIME record with the about text and an Android
 * Application Record for this package. When the screen is opened by an NDEF_DISCOVERED intent,
 * onResume passes it to processIntent, which shows the first record's payload. On a device without
 * NFC, the screen shows a toast and finishes.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.masjid.actions.LogHelper;
import app.masjid.actions.ToastUtils;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import com.talrevik.canadamosquesfinder.R;

public class TouchToShareApp extends Activity implements NfcAdapter.CreateNdefMessageCallback {

  NfcAdapter nfcAdapter;
  TextView messageView;

  private String logTag;

  /**
   * Reads only the first record of the first message; a missing extra or empty record array
   * throws, and the exception is logged without changing the text.
   */
  void processIntent(Intent intent) {
    try {
      Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
      // only the first message is read
      NdefMessage msg = (NdefMessage) rawMsgs[0];
      // record 0 contains the MIME type, record 1 is the AAR, if present
      messageView.setText(new String(msg.getRecords()[0].getPayload()));
    } catch (Exception ex) {
      LogHelper.logError(logTag, "processIntent", ex);
    }
  }

  @Override
  public NdefMessage createNdefMessage(NfcEvent event) {
    try {
      String text = getResources().getString(R.string.text_about_apps);

      // The MIME record comes first so the receiver can read the text at index 0; the application
      // record follows it.
      NdefMessage msg = new NdefMessage(
          new NdefRecord[] {
              NdefRecord.createMime(
                  "application/vnd.com.example.canadamosquesfinder", text.getBytes()),
              NdefRecord.createApplicationRecord(getPackageName())
          }
      );
      return msg;
    } catch (Exception ex) {
      LogHelper.logError(logTag, "createNdefMessage", ex);
    }
    // Returned only after an exception; a null message means nothing is pushed.
    return null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      // Reduces the fully qualified class name to the part after the last dot, for example
      // "x.y.TouchToShareApp" becomes "TouchToShareApp".
      this.logTag = this.getClass().getName();
      this.logTag = logTag.substring(logTag.lastIndexOf(".") + 1);

      setContentView(R.layout.layout_device_share_app);
      messageView = (TextView) findViewById(R.id.textAppInfo);

      // Check for available NFC Adapter
      nfcAdapter = NfcAdapter.getDefaultAdapter(this);
      // Without an adapter, there is nothing this screen can do, so it closes.
      if (nfcAdapter == null) {
        ToastUtils.showLayoutToast(this, "NFC is not available");
        finish();
      } else {
        // createNdefMessage builds the message when another device is touched
        nfcAdapter.setNdefPushMessageCallback(this, this);
      }
    } catch (Exception ex) {
      LogHelper.logError(logTag, "onCreate", ex);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    // onResume gets called after this to handle the intent
    setIntent(intent);
  }

  @Override
  public void onResume() {
    try {
      super.onResume();
      // Check to see that the Activity started due to an Android Beam
      if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
        processIntent(getIntent());
      }
    } catch (Exception ex) {
      LogHelper.logError(logTag, "onResume", ex);
    }
  }
}
