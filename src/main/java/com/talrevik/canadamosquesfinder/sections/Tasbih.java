/*
 * Runs a counter screen for a single tasbih: the minus and plus buttons change an in-memory count,
 * and the edit button asks for a name, which triggers a save. onCreate picks the tasbih from an ID
 * in the launching intent, from saved instance state, or starts a new one, then records its count
 * as the saved baseline. saveTasbih either inserts or updates through TasbihDataSource, reloads
 * the stored row and redraws it with showTasbih. Back navigation compares the current count with
 * the baseline and asks for confirmation before leaving with unsaved changes, and onResult closes
 * the screen only when that prompt is confirmed.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.address.SavedPlace;

import app.masjid.actions.AppUtils;
import app.masjid.actions.DialogHelper;
import app.masjid.actions.LogHelper;
import app.masjid.actions.PreferenceStore;
import app.masjid.actions.ToastUtils;

import app.data.TasbihDataSource;

import app.callback.BooleanCallback;
import app.callback.StatusCallback;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talrevik.canadamosquesfinder.R;

import java.util.Date;

/**
 * Counter screen that keeps a tasbih in a SavedPlace. Its createdDate and modifiedDate hold the
 * first and last recitation dates as strings.
 */
public class Tasbih extends AppCompatActivity implements View.OnClickListener, StatusCallback, BooleanCallback {

  /**
   * Records why the confirm dialog was opened, so onResult can tell an exit prompt from any other
   * confirmation.
   */
  private enum ExitAction { EXIT_WITHOUT_SAVE }

  private static boolean hasExtras = false;
  private final String logTag = getClass().getSimpleName();

  /**
   * Count as last loaded or saved; onBackPressed compares against it. It is static, so every
   * instance of this screen shares the same value.
   */
  private static int savedCount = 0;
  private int count;
  private Context context;
  private PreferenceStore preferences;
  private TasbihDataSource store;
  private SavedPlace tasbih;

  private Tasbih.ExitAction exitAction;
  private ImageButton minusButton, plusButton;
  private TextView countText, firstDateText, lastDateText, nameText;
  private FloatingActionButton editNameButton;

  private int totalAzkar;
  /**
   * Name shown and saved when the title is blank, built in onCreate from the stored TOTAL_AZKAR
   * value plus one.
   */
  private String defaultName = "";

  /**
   * An ID of 0 marks a tasbih that has not been stored yet, so it is inserted; any other ID is
   * updated in place.
   */
  private void saveTasbih() {
    boolean saved = false, newTasbih = tasbih.getId() == 0;
    String message = String.format("%s saved successfully.", tasbih.getTitle());

    if (newTasbih) {
      // Dates are blanked before insertion, and the stored row is reloaded after the save to pick
      // up its dates.
      tasbih.setCreatedDate("");
      tasbih.setModifiedDate("");
      int id = store.addTasbih(tasbih);
      saved = id > 0;
      // A failed insert may return a non-positive ID; clamping to 0 keeps the tasbih marked as
      // new, so the next save inserts again.
      tasbih.setId(Math.max(0, id));
      // Only a successful new insert stores the incremented counter, so the next new tasbih gets
      // the next default number.
      if (saved) this.preferences.putInt("TOTAL_AZKAR", totalAzkar);
    } else {
      saved = store.updateTasbih(tasbih);
    }

    ToastUtils.showLayoutToast(context, saved ? message : "Unable to process. Please try to use a different name.");

    if (saved) {
      // The just-saved count becomes the new baseline, so leaving right after a save needs no
      // confirmation.
      savedCount = tasbih.getCount();
      tasbih = store.getTasbih(String.valueOf(tasbih.getId()));
      showTasbih();
    }
  }

  private void showTasbih() {
    try {
      this.tasbih.setId(Math.max(0, this.tasbih.getId()));
      // Blank titles fall back to defaultName; for example, a stored TOTAL_AZKAR of 3 displays
      // "Tasbih 4".
      this.tasbih.setTitle((AppUtils.isBlank(this.tasbih.getTitle()) ? this.defaultName : this.tasbih.getTitle()));
      this.nameText.setText(this.tasbih.getTitle());
      this.countText.setText(Integer.toString(this.tasbih.getCount()));

      // A blank createdDate means the tasbih has never been saved, so both date lines are hidden.
      boolean newTasbih = AppUtils.isBlank(this.tasbih.getCreatedDate());

      this.firstDateText.setVisibility(newTasbih ? View.GONE : View.VISIBLE);
      this.lastDateText.setVisibility(newTasbih ? View.GONE : View.VISIBLE);

      if (!newTasbih) {
        // Both date strings are parsed with the shared formatter; a parse failure lands in the
        // catch block and leaves the date texts unchanged.
        Date created = AppUtils.dateTimeFormatter.parse(this.tasbih.getCreatedDate()), modified;
        modified = AppUtils.dateTimeFormatter.parse(this.tasbih.getModifiedDate());
        this.firstDateText.setText(getString(R.string.str_first_recitation, created));
        this.lastDateText.setText(getString(R.string.str_last_recitation, modified));
      }
    } catch (Exception ex) {
      LogHelper.logError(logTag, "onClick", ex);
    }
  }

  /* CallBackListener area */
  @Override
  public void onResult(boolean confirmed) {
    // Closes the screen only when the exit prompt was the one shown and the user chose YES.
    if (exitAction == Tasbih.ExitAction.EXIT_WITHOUT_SAVE && confirmed)
      finish();
  }

  @Override
  public void onMessage(String title) {
    // The title is assigned before validation, so a blank entry still blanks it in memory;
    // showTasbih replaces a blank with defaultName on the next redraw.
    this.tasbih.setTitle(title);
    if (!AppUtils.isBlank(title))
      saveTasbih();
    else
      ToastUtils.showLayoutToast(context, "Please provide a valid name.");
  }

  @Override
  public void onOpen() { }

  @Override
  public void onClose() { }

  @Override
  public void onBackPressed() {
    // tasbih.getCount() always mirrors count, because onClick copies count into it on every click.
    if (tasbih.getCount() != savedCount) {
      // The exit is deferred to onResult, which runs once the dialog reports the user's choice.
      this.exitAction = Tasbih.ExitAction.EXIT_WITHOUT_SAVE;
      new DialogHelper(context).showConfirmDialog("Count has changed. Do you still want to exit?", false, "YES", "NO");
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View view) {
    try {
      // Decrementing is clamped at zero: from 0, --count gives -1 and Math.max restores 0.
      if (view.getId() == R.id.buttonTasbihMinus) count = Math.max(0, --count);
      else if (view.getId() == R.id.buttonTasbihPlus) ++count;
      else if (view.getId() == R.id.fabTasbihEdit)
        new DialogHelper(context).showInputDialog("Enter Tasbih Name", tasbih.getTitle(), null, null, null);
      // Runs for every click, including the edit button, so tasbih.getCount() and count stay in step.
      tasbih.setCount(count);
      this.countText.setText(String.valueOf(tasbih.getCount()));
    } catch (Exception ex) {
      LogHelper.logError(logTag, "onClick", ex);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_device_tasbih);

    this.nameText = (TextView) findViewById(R.id.textTasbihTitle);
    this.firstDateText = (TextView) findViewById(R.id.textTasbihAddedDate);
    this.lastDateText = (TextView) findViewById(R.id.textTasbihModifiedDate);
    this.countText = (TextView) findViewById(R.id.textTasbihCount);

    this.minusButton = (ImageButton) findViewById(R.id.buttonTasbihMinus);
    this.plusButton = (ImageButton) findViewById(R.id.buttonTasbihPlus);
    this.editNameButton = (FloatingActionButton) findViewById(R.id.fabTasbihEdit);

    this.minusButton.setOnClickListener(this);
    this.plusButton.setOnClickListener(this);
    this.editNameButton.setOnClickListener(this);

    this.context       = this;
    this.preferences   = new PreferenceStore(this);
    // The stored total is read and incremented only to form the default name; it is written back
    // only by a successful first save.
    this.totalAzkar    = this.preferences.getInt("TOTAL_AZKAR");
    this.defaultName   = "Tasbih " + (++this.totalAzkar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.title_layout_tasbih);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    store = new TasbihDataSource(context);
    Bundle extras = getIntent().getExtras();

    // An ID passed by the launcher takes precedence over restored state; restored state is used
    // only when no extras are present.
    if (extras != null && !extras.isEmpty()) {
      hasExtras = true;
      tasbih = store.getTasbih(String.valueOf(extras.getInt("ID")));
    } else if (savedInstanceState != null) {
      tasbih = (SavedPlace) savedInstanceState.getSerializable("MODEL");
    }
    if (tasbih == null) {
      tasbih = new SavedPlace();
    }
    // Negative stored counts are clamped to 0, and the baseline starts equal to the loaded count.
    savedCount = count = Math.max(0, tasbih.getCount());
    // A screen restored from its saved state keeps the baseline it saved, so unsaved clicks still
    // count as a change.
    if (savedInstanceState != null && (extras == null || extras.isEmpty()))
      savedCount = savedInstanceState.getInt("SAVED_COUNT", savedCount);
    showTasbih();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Copies the live count into the model before serialising, so a restored screen shows the
    // clicked value rather than the stored one.
    this.tasbih.setCount(this.count);
    outState.putSerializable("MODEL", this.tasbih);
    outState.putInt("SAVED_COUNT", savedCount);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
