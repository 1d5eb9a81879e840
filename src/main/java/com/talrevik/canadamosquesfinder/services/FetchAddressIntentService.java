/*
 * Geocodes in the background for a caller that passes a ResultReceiver in the intent. The caller
 * supplies either an address string or a Location; a non-empty string is looked up by name,
 * otherwise the location is reverse geocoded. At most one match is requested. The outcome is
 * reported through sendResult with code 0 and the matched Address, or code 1, an error message and
 * no Address. When no receiver is supplied, the request is logged and dropped.
 */
package com.talrevik.canadamosquesfinder.services;

import app.address.AddressInfo;

import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.talrevik.canadamosquesfinder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
  private ResultReceiver receiver;

  public FetchAddressIntentService() {
    super("FetchAddressIntentService");
  }

  /**
   * Both keys are always written, so the receiver finds the message key on success and failure
   * alike, and the address key is null on failure.
   */
  private void sendResult(int msgResultCode, String msgResultMessage, Address msgResultAddress) {
    Bundle bundle = new Bundle();
    bundle.putString("com.talrevik.canadamosquesfinder.RESULT_DATA_KEY_ADDRESS_STR", msgResultMessage);
    bundle.putParcelable("com.talrevik.canadamosquesfinder.RESULT_DATA_KEY_ADDRESS", msgResultAddress);
    // The result code is passed through unchanged; callers in this file use 0 for success and 1
    // for failure.
    receiver.send(msgResultCode, bundle);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    this.receiver = intent.getParcelableExtra("com.talrevik.canadamosquesfinder.RECEIVER");
    if (this.receiver == null) {
      Log.wtf("FetchAddressIntentService", "No receiver received. There is nowhere to send the results.");
      return;
    }

    Location location = intent.getParcelableExtra("com.talrevik.canadamosquesfinder.LOCATION_DATA_EXTRA_LOC");
    String address = intent.getStringExtra("com.talrevik.canadamosquesfinder.LOCATION_DATA_EXTRA_STR");

    // A null string is treated as empty, so a text lookup happens only when a non-empty address
    // was supplied.
    if (address == null) address = "";

    if (location == null && address.isEmpty()) {
      String errorMessage = getString(R.string.str_err_no_location_provided);
      Log.wtf("FetchAddressIntentService", errorMessage);
      sendResult(1, errorMessage, null);
      return;
    }

    List<Address> addresses = null;

    Geocoder geocoder = new Geocoder(this, Locale.getDefault());

    try {
      // Non-empty address text takes precedence over a location when both are supplied.
      if (address.isEmpty())
        addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      else
        addresses = geocoder.getFromLocationName(address, 1);
    } catch (IOException ioException) {
      // Geocoder errors are only logged; addresses stays null, so the code below reports the
      // no-address failure to the receiver.
      LogHelper.logError("FetchAddressIntentService", "onHandleIntent", ioException);
    } catch (IllegalArgumentException illegalArgumentException) {
      LogHelper.logErrorMessage("FetchAddressIntentService", "onHandleIntent",
          (". " + getString(R.string.str_err_lat_long_not_valid, location.getLatitude(), location.getLongitude())));
    }

    // An empty result list is handled the same way as a lookup failure, with code 1 and a null
    // address.
    if (addresses == null || addresses.size() == 0) {
      String errorMessage = getString(R.string.str_err_no_address_found);
      LogHelper.logInfo("FetchAddressIntentService", "onHandleIntent", errorMessage);
      sendResult(1, errorMessage, null);
    } else {
      Address iAddress = addresses.get(0);
      ArrayList<String> addressFragments = new ArrayList<>();

      // Collect the address lines and join them; the joined text is not used.
      for (int i = 0; i <= iAddress.getMaxAddressLineIndex(); i++) {
        addressFragments.add(iAddress.getAddressLine(i));
      }

      TextUtils.join(System.getProperty("line.separator"), addressFragments);
      AddressInfo addressInfo = AppUtils.parseAddress(iAddress);
      // The success message is built from the fields that AppUtils.parseAddress extracts from the
      // first match.
      String message = getString(R.string.str_address_current_position, addressInfo.street, addressInfo.city, addressInfo.province, addressInfo.country, addressInfo.postalCode);

      LogHelper.logInfo("FetchAddressIntentService", "onHandleIntent", getString(R.string.str_address_found));
      sendResult(0, message, iAddress);
    }

  }
}
