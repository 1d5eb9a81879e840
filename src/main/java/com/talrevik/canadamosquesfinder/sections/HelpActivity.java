/*
 * Help screen: it lists help entries in a RecyclerView and offers a share action from the options
 * menu. The list is rebuilt on every resume from buildHelpItems and bound through
 * IconTextArrayAdapter, with one column in portrait and two otherwise. Selecting the share item
 * builds a share Intent through IntentHelper with a fixed title and message and starts it; every
 * item then falls through to the default handling.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.address.IdLabel;

import app.adapters.IconTextArrayAdapter;

import app.masjid.actions.AppUtils;
import app.masjid.actions.IntentHelper;
import app.masjid.actions.LogHelper;
import app.masjid.actions.MenuController;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.R;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends AppCompatActivity {
    /**
     * Set in onCreate and used in onResume for the layout manager, the orientation check and the
     * adapter.
     */
    private Context context;
    /**
     * Created in onCreate; onOptionsItemSelected uses it to build the share Intent.
     */
    IntentHelper shareHelper;

    /**
     * Builds 22 IdLabel entries in the order they are listed and returns a new list on each call.
     * Each entry pairs a literal integer with the text that getString returns for another literal
     * resource id.
     */
    private List buildHelpItems() {
        List labels = new ArrayList<IdLabel>();

        labels.add(new IdLabel(2131230984, this.getString(2131951814)));
        labels.add(new IdLabel(2131231143, this.getString(2131951830)));
        labels.add(new IdLabel(2131231174, this.getString(2131951819)));
        labels.add(new IdLabel(2131231172, this.getString(2131951816)));
        labels.add(new IdLabel(2131231168, this.getString(2131951827)));
        labels.add(new IdLabel(2131231169, this.getString(2131951828)));
        labels.add(new IdLabel(2131231135, this.getString(2131951820)));
        labels.add(new IdLabel(2131230918, this.getString(2131951815)));
        labels.add(new IdLabel(2131230959, this.getString(2131951818)));
        labels.add(new IdLabel(2131230860, this.getString(2131951811)));
        labels.add(new IdLabel(2131230889, this.getString(2131951813)));
        labels.add(new IdLabel(2131230890, this.getString(2131951831)));
        labels.add(new IdLabel(2131231140, this.getString(2131951826)));
        labels.add(new IdLabel(2131230910, this.getString(2131951812)));
        labels.add(new IdLabel(2131230912, this.getString(2131951825)));
        labels.add(new IdLabel(2131230989, this.getString(2131951817)));
        labels.add(new IdLabel(2131230893, this.getString(2131951809)));
        labels.add(new IdLabel(2131230900, this.getString(2131951810)));
        labels.add(new IdLabel(2131230960, this.getString(2131951821)));
        labels.add(new IdLabel(2131230961, this.getString(2131951822)));
        labels.add(new IdLabel(2131230963, this.getString(2131951824)));
        labels.add(new IdLabel(2131230962, this.getString(2131951823)));

        return labels;
    }

    @Override
    public void onBackPressed() {
        // finish() is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A failure anywhere in setup is logged under the fixed tag "HelpActivity", and the
        // remaining steps are skipped.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_help);
            context = this;
            shareHelper = new IntentHelper(this);
            ActionBar actionBar = getSupportActionBar();
            // The title is set only when the theme provides a support action bar.
            if (actionBar != null) {
                actionBar.setTitle(R.string.title_help);
            }
        } catch (Exception e) {
            LogHelper.logError("HelpActivity", "onCreate", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            this.getMenuInflater().inflate(R.menu.menu_mosque, menu);
            MenuController.showScreen(MenuController.MenuScreen.HELP, menu);
        } catch (Exception e) {
            LogHelper.logError("HelpActivity", "onCreateOptionsMenu", e);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; afterwards every item, including share, goes on to
        // the superclass.
        if (item.getItemId() == R.id.action_share) {
            Intent intent = shareHelper.createShareIntent("Share Masjid Finder App with your friends",
                    "Download the Free App! It is a great App to find nearest Masjids, Masjid Directory, Map and Prayer Timings. Search Masjid Finder on Google Play store or download from the link:\n\nhttp://play.google.com/store/apps/details?id=com.example.masjidfinder");
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        try {
            // The list is bound in onResume rather than onCreate, so returning to the screen
            // rebuilds the adapter and re-reads the orientation for the column count.
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewHelp);
            recyclerView.setLayoutManager(new GridLayoutManager(this.context, AppUtils.isPortrait(this.context) ? 1 : 2));
            recyclerView.setAdapter(new IconTextArrayAdapter(this.context, buildHelpItems()));
        } catch (Exception e) {
            LogHelper.logError("HelpActivity", "onResume", e);
        }

        // super.onResume() runs after the binding, so an exception while binding is logged and the
        // resume still finishes.
        super.onResume();
    }
}
