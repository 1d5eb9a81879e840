/*
 * Lists every saved tasbih and offers a menu item that opens the counter screen for a new one. The
 * list is reloaded from TasbihDataSource in each onResume, so tasbihs saved on the counter screen
 * appear when the user returns. When nothing is stored, a toast is shown instead of filling the
 * RecyclerView.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.masjid.actions.LogHelper;
import app.masjid.actions.MenuController;
import app.masjid.actions.ToastUtils;

import app.adapters.TasbihArrayAdapter;

import app.address.SavedPlace;

import app.data.TasbihDataSource;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.R;

import java.util.List;

public class TasbihSaved extends AppCompatActivity {

  /**
   * Public and static, so the most recent load is reachable from outside this screen; it is
   * replaced on every reload.
   */
  public static List<SavedPlace> savedTasbihs;

  public Context context;

  private final String logTag = getClass().getSimpleName();

  /**
   * Builds a new adapter over a fresh query each time rather than updating the existing one.
   */
  private void loadTasbihs() {
    TasbihDataSource db = new TasbihDataSource(this.context);
    savedTasbihs = db.getTasbihs();
    int size = savedTasbihs.size();

    LogHelper.logDebug(logTag, "", "Total Tasbih: " + size);

    // With an empty result, the RecyclerView is not touched, so any adapter set by an earlier load
    // stays in place.
    if (size > 0) {
      RecyclerView savedRecycler = (RecyclerView) findViewById(R.id.rvSavedTasbihs);
      savedRecycler.setLayoutManager(new LinearLayoutManager(this.context));
      TasbihArrayAdapter adapter = new TasbihArrayAdapter(this.context, savedTasbihs);
      savedRecycler.setAdapter(adapter);
    } else {
      ToastUtils.showLayoutToast(this.context, getString(R.string.toast_no_saved_tasbih));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      this.context = this;
      setContentView(R.layout.layout_device_saved_tasbih);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(R.string.title_layout_saved_tasbih);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
      }

    } catch (Exception ex) {
      LogHelper.logError(logTag, "onCreate", ex);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    try {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu_saved_tasbih, menu);
      MenuController.showScreen(MenuController.MenuScreen.ADD_TASBIH, menu);
    } catch (Exception ex) {
      LogHelper.logError(logTag, "onCreateOptionsMenu", ex);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    if (menuItem.getItemId() == R.id.menuOpenDeviceTasbih) {
      // Starts the counter screen without extras, which makes it create a new, unsaved tasbih.
      startActivity(new Intent(this.context, Tasbih.class));
    }
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onResume() {
    // Reloading here instead of in onCreate refreshes the list every time the screen comes back
    // into view.
    loadTasbihs();
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }
}
