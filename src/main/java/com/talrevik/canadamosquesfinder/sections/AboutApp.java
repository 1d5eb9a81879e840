/*
 * About screen that shows a static layout with a titled action bar and the shared global menu,
 * filtered for this screen by MenuController. Its only own action is the share item, which hands a
 * fixed subject and invitation text to IntentHelper and starts the resulting share intent. Errors
 * while creating the screen or the menu are logged rather than thrown.
 */
package com.talrevik.canadamosquesfinder.sections;

import app.masjid.actions.IntentHelper;
import app.masjid.actions.LogHelper;
import app.masjid.actions.MenuController;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talrevik.canadamosquesfinder.R;

public class AboutApp extends AppCompatActivity
{
    private final String logTag = getClass().getSimpleName();

    IntentHelper shareHelper;

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_about);

            // Kept in a field because onOptionsItemSelected builds the share intent from it.
            shareHelper = new IntentHelper(this);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.mn_about);
            }
        } catch (Exception ex) {
            LogHelper.logError("AboutApp","onCreate", ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.global, menu);
            MenuController.showScreen(MenuController.MenuScreen.ABOUT, menu);
        } catch (Exception ex) {
            LogHelper.logError(logTag, "onCreateOptionsMenu", ex);
        }

        // Returns true even if inflation failed, so the menu is still displayed with whatever was
        // added to it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_share) {
            startActivity(shareHelper.createShareIntent(
                    "Share Masjid Finder App with your friends",
                    "Download the Free App! It is a great App to find nearest Masjids, Masjid Directory, Map and Prayer Timings. Search Masjid Finder on Google Play store or download from the link:\n\nhttp://play.google.com/store/apps/details?id=com.example.canadamosquesfinder"));
        }

        // Every selection, including share, is also passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
