/*
 * Form for submitting a masjid in one of two modes. With intent extras it reports an existing
 * masjid: the fields are prefilled, most are locked, and submit sends straight to MasjidSubmitter
 * with the coordinates from the extras. Without extras it adds a new one: submit reads the fields
 * into masjidData and geocodes the typed address through LocationHandler, and onAddressResolved
 * takes the coordinates and submits when pendingLocate is set. A separate menu action geocodes the
 * current location only to fill the form. A counter in PreferenceStore, raised after each
 * successful submission, locks the form once it passes 10.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.address.AddressInfo;
import app.address.Mosque;
import app.callback.LocationEvents;
import app.location.LocationHandler;
import app.masjid.actions.AppUtils;
import app.masjid.actions.ArrayUtils;
import app.masjid.actions.LogHelper;
import app.masjid.actions.MenuController;
import app.masjid.actions.NetworkChecker;
import app.masjid.actions.PermissionUtils;
import app.masjid.actions.PreferenceStore;
import app.masjid.actions.ProgressHelper;
import app.masjid.actions.ToastUtils;
import app.submit.MasjidSubmitter;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talrevik.canadamosquesfinder.R;

import java.util.Arrays;
import java.util.List;

/**
 * Form for adding a new masjid, or reporting an existing one when the intent carries extras.
 */
public class AddMasjid extends AppCompatActivity implements
        View.OnClickListener,  MasjidSubmitter.OnSubmitListener,
        LocationEvents
{
    private final String logTag = getClass().getSimpleName();

    private LocationHandler locationController;
    private NetworkChecker networkChecker;
    private ProgressHelper progressHelper;
    private PreferenceStore prefStore;

    /**
     * This single record is built up across the flow: readInputFields fills its text, the extras
     * or a resolved address fill its coordinates, and submitMasjid sends it.
     */
    private Mosque masjidData;

    private EditText nameField, extraField, cityField, provinceField, postalCodeField,
            phoneField, contactEmailField, websiteField,
            reasonField, reporterEmailField, addressField;
    private Spinner categorySpinner;
    private Button submitButton;

    private AutoCompleteTextView countryField;
    /**
     * Country list from resources. countryNamesList wraps the same array, so lookups by index and
     * by value agree.
     */
    private String[] countryNames;
    private ArrayAdapter adapter;
    private List countryNamesList;
    /**
     * Position of the chosen country in the list, set on dropdown clicks and from the extras. It
     * is only logged, never submitted.
     */
    private int countryIndex;

    private Context context;

    /**
     * isReporting selects the report path. pendingLocate marks a geocode started by submit, so the
     * resolved address triggers submission instead of only filling the form.
     */
    private boolean isReporting, pendingLocate;

    /**
     * Copies of form values taken by readInputFields just before validation and submission.
     */
    private String address, reportReason, reporterEmail, selectedCategory;
    /**
     * In-memory copy of the stored submission counter, incremented in onSubmitResult.
     */
    private int totalMasjidsAdded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_submission_form);

            context = this;

            nameField = findViewById(R.id.masjidName);
            // Field names differ from the layout ids: the address field reads houseNumber, the
            // city field reads street, and the province field reads district.
            addressField = findViewById(R.id.houseNumber);
            extraField = findViewById(R.id.extraInfo);
            cityField = findViewById(R.id.street);
            provinceField = findViewById(R.id.district);
            postalCodeField = findViewById(R.id.postalCode);
            phoneField = findViewById(R.id.phone);
            contactEmailField = findViewById(R.id.masjidEmail);
            websiteField = findViewById(R.id.website);
            reasonField = findViewById(R.id.reasonToReport);
            reporterEmailField = findViewById(R.id.reporterEmail);

            submitButton = findViewById(R.id.btnSubmitMasjidDetails);
            // Clicks are handled by this activity's onClick, which checks the view id.
            submitButton.setOnClickListener(this);

            // Sect Spinner
            Spinner sectSpinner = findViewById(R.id.spinnerMasjidOrMusalla);
            ArrayAdapter<CharSequence> sectAdapter = ArrayAdapter.createFromResource(this, R.array.SectList, R.layout.spinner_item);
            sectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sectSpinner.setAdapter(sectAdapter);
            sectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    // Position 0 of the sect list counts as Sunni, and every other position counts
                    // as not Sunni.
                    masjidData.isSunni = position == 0;
                }

                @Override
                public void onNothingSelected(AdapterView parent) {
                }

            });

            // Country name combo
            countryField = findViewById(R.id.autoCompleteCountry);
            // A threshold of 1 makes suggestions appear after a single typed letter.
            countryField.setThreshold(1);
            countryNames = getResources().getStringArray(R.array.CountryList);
            countryNamesList = Arrays.asList(countryNames);
            adapter = new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, countryNames);
            countryField.setAdapter(adapter);
            countryField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    String item = (String) adapter.getItem(position);
                    // The item is looked up in the full list because the adapter position refers
                    // to the filtered suggestions.
                    countryIndex = countryNamesList.indexOf(item);
                }
            });
            countryField.setOnTouchListener((v, event) -> showCountryDropdown(v, event));
            // The form starts with the first country in the list filled in.
            countryField.setText((CharSequence) countryNamesList.get(0));

            // Category Spinner
            categorySpinner = findViewById(R.id.spinnerCategory);
            ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this, R.array.CategoryList,
                    R.layout.spinner_item);
            categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(categoryAdapter);

            TextView submitGuideLineLink = findViewById(R.id.submitGuideLineLink);
            submitGuideLineLink.setMovementMethod(LinkMovementMethod.getInstance());

            Bundle extras = getIntent().getExtras();
            // Any non-empty extras bundle switches the form to reporting mode.
            if (extras != null && !extras.isEmpty()) {
                isReporting = true;
                masjidData = new Mosque();
                nameField.setText(extras.getString("NAME"));
                addressField.setText(extras.getString("ADDRESS"));
                cityField.setText(extras.getString("CITY"));
                provinceField.setText(extras.getString("PROVINCE"));
                postalCodeField.setText(extras.getString("POSTALCODE"));
                phoneField.setText(extras.getString("PHONE"));
                contactEmailField.setText(extras.getString("EMAIL"));
                websiteField.setText(extras.getString("WEBSITE"));

                // The country string is kept in country, matching readInputFields.
                masjidData.country = extras.getString("COUNTRY");
                // Bundle returns 0.0 for missing coordinates and false for a missing sect, so
                // absent extras still produce a complete record.
                masjidData.latitude = extras.getDouble("LATITUDE");
                masjidData.longitude = extras.getDouble("LONGITUDE");
                masjidData.isSunni = extras.getBoolean("SECT");
                countryIndex = ArrayUtils.indexOfIgnoreCase(countryNames, masjidData.country);
                LogHelper.logDebug(logTag, "onCreate", "countryIndex: " + countryIndex);
                // indexOfIgnoreCase gives 0 for a country not in the list, which is then kept as given.
                countryField.setText(countryNames[countryIndex].equalsIgnoreCase(masjidData.country)
                        ? (CharSequence) countryNamesList.get(countryIndex) : masjidData.country);
                // Sunni maps back to position 0, matching the spinner listener above.
                sectSpinner.setSelection(masjidData.isSunni ? 0 : 1, true);
                categorySpinner.setSelection(1, true); // Category set as Masjid/Prayer Place for Reporting

                // Disable all editable views
                setFieldsDisabled(isReporting);

                ToastUtils.showLayoutToast(context, "Please specify a reason why you" +
                        " are reporting it!");
            } else {
                masjidData = new Mosque();
            }

            // Created in onCreate with the activity result registry and attached as a lifecycle
            // observer, so it receives this activity's lifecycle callbacks.
            locationController = new LocationHandler(this, getActivityResultRegistry());
            getLifecycle().addObserver(locationController);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(isReporting ? R.string.title_activity_report_masjid : R.string.title_activity_add_masjid);
            }

            if (isReporting) {
                submitButton.setText("Report");
            }

            networkChecker = new NetworkChecker(context);
            prefStore = new PreferenceStore(this);
            progressHelper = new ProgressHelper(context);

            // Runs last because it needs prefStore and the views found above.
            checkSubmissionLimit();
        } catch (Exception ex) {
            LogHelper.logError(logTag, "onCreate", ex);
        }
    }

    /**
     * Sends every field of masjidData together with the category, reporter email and reason. The
     * outcome comes back through onSubmitResult.
     */
    private void submitMasjid() {
        ToastUtils.showToast(context,
                "Processing your Masjid...");

        MasjidSubmitter masjidSubmitter = new MasjidSubmitter(context);
        masjidSubmitter.submitMasjid(masjidData.name, masjidData.streetAddress, masjidData.city, masjidData.postalCode, masjidData.province,
                masjidData.country, masjidData.phone, masjidData.website, masjidData.email, masjidData.latitude, masjidData.longitude,
                masjidData.isSunni, "Android", selectedCategory, reporterEmail, reportReason, isReporting);
    }

    /**
     * Reporting already has coordinates from the extras, so it submits at once. Adding first
     * geocodes the composed address and submits later from onAddressResolved.
     */
    private void submitOrLocate() {
        if (isReporting) {
            submitMasjid();
        } else {
            pendingLocate = true;
            progressHelper.showProgress(
                    "Locating the address of this Masjid..." + "Please wait");
            locationController.searchAddress(address);
        }
    }

    private void checkSubmissionLimit() {
        // If user has already submitted more than 10 Masjids, then disable the form
        totalMasjidsAdded = prefStore.getInt("Times_Masjids_Added");
        // The limit is strict. With 10 stored the form stays open, and the next successful
        // submission stores 11 and locks it. Passing true to setFieldsDisabled disables the fields.
        if (totalMasjidsAdded > 10) {
            ToastUtils.showToast(this, getString(R.string.max_limit_reached, totalMasjidsAdded));
            setFieldsDisabled(true);
            // The button is disabled separately because setFieldsDisabled does not cover it.
            submitButton.setEnabled(false);
        }
    }

    /**
     * Copies the form into masjidData and the report fields, normalising case along the way. Names
     * and places are title-cased, the postal code is upper-cased, and the website and contact
     * email are lower-cased.
     */
    private void readInputFields() {
        masjidData.name = AppUtils.getTitleCasedText(nameField);
        masjidData.streetAddress = AppUtils.getTitleCasedText(addressField);
        masjidData.city = AppUtils.getTitleCasedText(cityField);
        masjidData.province = AppUtils.getTitleCasedText(provinceField);
        masjidData.postalCode = AppUtils.getTrimmedText(postalCodeField).toUpperCase();
        masjidData.phone = AppUtils.getTrimmedText(phoneField);
        masjidData.website = AppUtils.getTrimmedText(websiteField).toLowerCase();
        masjidData.email = AppUtils.getTrimmedText(contactEmailField).toLowerCase();

        // A two-letter province is treated as a code; for example, "on" becomes "ON".
        if (masjidData.province.length() == 2) masjidData.province = masjidData.province.toUpperCase();

        // Short name of the country
        masjidData.country = countryField.getText().toString().trim();

        // Joins street, city and province, then a comma, postal code and country. Blank parts
        // leave extra spaces in the string passed to the geocoder.
        address = String.format("%s %s %s, %s %s",
                masjidData.streetAddress, masjidData.city, masjidData.province,
                masjidData.postalCode, masjidData.country);
        LogHelper.logDebug(logTag, "getInputFromFields", "Complete Address: " + address);

        reporterEmail = AppUtils.getTrimmedText(reporterEmailField);
        reportReason = AppUtils.getTrimmedText(reasonField);

        // The category is read as the displayed text of the selected spinner item.
        selectedCategory = categorySpinner.getSelectedItem().toString().trim();
    }

    /**
     * Street, phone and website are written only where the field is blank, while city, province
     * and postal code are always overwritten. Only the coordinates go into masjidData here, so
     * text written to the fields reaches a submission only after the next readInputFields.
     */
    private void fillFromAddress(Address addr) {
        AddressInfo addressInfo = AppUtils.parseAddress(addr);

        if (AppUtils.isBlank(AppUtils.getTrimmedText(addressField))) {
            addressField.setText(addressInfo.street);
        }

        if (AppUtils.isBlank(AppUtils.getTrimmedText(phoneField)))
            phoneField.setText(addressInfo.phone);
        if (AppUtils.isBlank(AppUtils.getTrimmedText(websiteField)))
            websiteField.setText(addressInfo.website);

        cityField.setText(addressInfo.city);
        provinceField.setText(addressInfo.province);
        postalCodeField.setText(addressInfo.postalCode);

        masjidData.latitude = addr.getLatitude();
        masjidData.longitude = addr.getLongitude();

        // The country field changes only when the geocoded country exactly matches a list entry;
        // otherwise the typed text stays.
        int index = Arrays.asList(countryNames).indexOf(addressInfo.country);
        if (index > -1) {
            countryField.setText((CharSequence) countryNamesList.get(index));
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // The checks run in order and the first failure shows its toast. For example, a city
            // of "A" passes the blank check but fails the two-character check.
            if (v.getId() == R.id.btnSubmitMasjidDetails) {
                readInputFields();

                // Ensure that Reason for Reporting and Reporter Email are filled
                if (isReporting && (AppUtils.isBlank(reporterEmail) || AppUtils.isBlank(reportReason))) {
                    ToastUtils.showLayoutToast(context,
                            "If you are reporting a Masjid" +
                                    " then please provide a reason for reporting and your email.");
                } else if (AppUtils.isBlank(reporterEmail) ||
                        AppUtils.isBlank(masjidData.name) || AppUtils.isBlank(masjidData.streetAddress) ||
                        AppUtils.isBlank(masjidData.city) || AppUtils.isBlank(masjidData.country)) {
                    ToastUtils.showLayoutToast(context,
                            "You need to fill at least Comment," +
                                    " Masjid Name, Address, City and Country to add Masjid.");
                } else if (masjidData.name.length() < 2 || masjidData.streetAddress.length() < 2 ||
                        masjidData.city.length() < 2 || masjidData.country.length() < 2) {
                    ToastUtils.showLayoutToast(context,
                            "Please provide proper values for Masjid Name," +
                                    " Address, City and Country to add Masjid.");
                } else if(!networkChecker.isOnline()) {
                    ToastUtils.showLayoutToast(context,
                            "Please make sure your Internet is on.");
                } else {
                    submitOrLocate();
                }
            }
        } catch(Exception ex) {
            LogHelper.logError(logTag, "onClick", ex);
            // The progress dialog is dismissed in case the error came after it was shown.
            progressHelper.dismissProgress();
        }
    }

    /**
     * Phone, contact email, website and the two report fields stay editable in both states.
     */
    private void setFieldsDisabled(boolean disabled) {
        // Disable all editable views
        nameField.setEnabled(!disabled);
        addressField.setEnabled(!disabled);
        extraField.setEnabled(!disabled);
        cityField.setEnabled(!disabled);
        provinceField.setEnabled(!disabled);
        postalCodeField.setEnabled(!disabled);
        countryField.setEnabled(!disabled);
    }

    /**
     * On touch with non-blank text, this clears the filter so the full list shows rather than only
     * the matching names. Returning false lets the view still handle the touch normally.
     */
    private boolean showCountryDropdown(View v, MotionEvent ev) {
        if (!countryNamesList.isEmpty() && !AppUtils.isBlank(countryField.getText().toString())) {
            adapter.getFilter().filter(null);
            countryField.showDropDown();
        }
        return false;
    }

    @Override
    public void onSubmitResult( boolean submitResult ) {
        if (submitResult) {
            ToastUtils.showLayoutToast(context, "Finished processing your Masjid...");

            nameField.setText("");
            addressField.setText("");
            extraField.setText("");
            cityField.setText("");
            postalCodeField.setText("");
            provinceField.setText("");
            phoneField.setText("");
            contactEmailField.setText("");
            websiteField.setText("");

            // From here the next submit takes the add path and geocodes its address, since the
            // extras are not read again.
            isReporting = false;
            setFieldsDisabled(false);

            // The pre-increment stores the new count, and reports count toward the same limit as
            // additions.
            prefStore.putInt("Times_Masjids_Added", ++totalMasjidsAdded);

            checkSubmissionLimit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.global, menu);
        MenuController.showScreen(MenuController.MenuScreen.ADD_MASJID, menu);

        // Hide if reporting an existing masjid
        menu.findItem(R.id.menu_search_south_asian_masjids).setVisible(!isReporting);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_search_south_asian_masjids) {
            if(networkChecker.isOnline()) {
                // With permission already denied, or with services initialized and fine location
                // granted, it asks for the last location. Otherwise it sets up location services
                // first.
                if (locationController.permissionDenied
                        || (locationController.isInitialized
                        && PermissionUtils.hasFineLocation(context))) {
                    locationController.requestLastLocation();
                } else {
                    locationController.initializeLocationServices();
                }
            } else {
                ToastUtils.showToast(context,
                        getString(R.string.internet_required));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLocationChanged(Location location) {
        progressHelper.showProgress(
                "Processing your request..."
                        + "Please wait");
        // The address lookup starts while pendingLocate is false, so the resolved address only
        // fills the form and does not submit.
        locationController.searchAddress("");
        LogHelper.logInfo(logTag, "OTDLocChanged", "Location changed...");
    }

    @Override
    public void onAddressResolved(Address addr) {
        try {
            // A null address leaves the form unchanged and submits nothing. The progress dialog is
            // still closed, unless filling the form throws first.
            if (addr != null) {
                fillFromAddress(addr);

                if (pendingLocate) {
                    submitMasjid();
                }
            }

            progressHelper.dismissProgress();
        } catch (Exception ex) {
            LogHelper.logError(logTag, "AddressFound", ex);
        }
        // Cleared outside the try, so a failed fill cannot make a later location lookup trigger a
        // submission.
        pendingLocate = false;
    }

    @Override
    public void onLocationStarted() {
    }

    @Override
    public void onLocationStopped() {
    }

    @Override
    public void onAddressError(String status) {
    }

    @Override
    public void onServicesReady() {
    }

    @Override
    public void onPermissionDenied() {
    }
}
