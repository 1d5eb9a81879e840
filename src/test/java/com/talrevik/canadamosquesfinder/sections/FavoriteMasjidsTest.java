/*
 * Checks the favourite mark of masjids from end to end: tapping a row's button on the
 * nearest-masjids list, keeping the mark in the FAV_LIST table across a new MainActivity, listing
 * it on the favourites screen, and the empty message there. Every test starts from the test API
 * server and an empty FAV_LIST, so a favourite left by an earlier test cannot change a mark.
 * Geocoder answers come from the GivenGeocoder shadow. After each click the main looper is idled
 * so that posted UI work lands before the asserts.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppStart.row;
import static testsupport.AppStart.shows;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.MainActivity;
import com.talrevik.canadamosquesfinder.R;
import com.talrevik.canadamosquesfinder.services.FetchAddressIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.data.FavoritesDataSource;
import testsupport.AppStart;
import testsupport.GivenGeocoder;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GivenGeocoder.class)
public class FavoriteMasjidsTest {

    /**
     * Runs before each test so the lists come from the test server and no favourite from another
     * test is in the table.
     */
    @Before
    public void setUp() throws Exception {
        TestApi.server();
        AppStart.emptyTable("FAV_LIST");
    }

    @Test
    public void favouriteAddedOnARowIsMarkedKeptOverARestartAndListed() throws Exception {
        MainActivity main = AppStart.start();
        RecyclerView nearest = AppStart.list(AppStart.open(main, R.id.nav_nearby_masjids), R.id.grdSearchResult);
        // Row 1 rather than row 0 is marked, so after the restart an unmarked row 0 and a marked
        // row 1 can be told apart.
        row(nearest, 1).findViewById(R.id.favoriteBtn).performClick();
        // The click's result is posted to the main looper, and without idling the button would
        // still show its old drawable.
        shadowOf(Looper.getMainLooper()).idle();
        // ic_unfavorite is what a marked row shows and ic_favorites what an unmarked row shows, as
        // the asserts after the restart confirm.
        assertTrue(shows(row(nearest, 1).findViewById(R.id.favoriteBtn), R.drawable.ic_unfavorite));

        // the app starts again: the marks come from FAV_LIST
        MainActivity.favoriteMasjidIds = null;
        // Because favoriteMasjidIds was cleared just above, the new activity cannot reuse the
        // in-memory marks and must read them from FAV_LIST.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        nearest = AppStart.list(AppStart.open(main, R.id.nav_nearby_masjids), R.id.grdSearchResult);
        assertTrue(shows(row(nearest, 0).findViewById(R.id.favoriteBtn), R.drawable.ic_favorites));
        assertTrue(shows(row(nearest, 1).findViewById(R.id.favoriteBtn), R.drawable.ic_unfavorite));

        RecyclerView favorites = AppStart.list(AppStart.open(main, R.id.nav_favorite_masjids), R.id.recyclerViewFavorites);
        // Exactly one favourite is expected: the row 1 masjid marked before the restart.
        assertEquals(1, favorites.getAdapter().getItemCount());
        assertTrue(AppStart.text(row(favorites, 0)).startsWith("North York Sample Jafari Centre\n300 Example Drive"));
        // the address of the fix reaches the screen
        Intent lookup = shadowOf(main.getApplication()).getNextStartedService();
        // Showing the row started an address lookup service, and its intent is run here by hand.
        // The looper is then idled so the toast carrying the looked-up street appears.
        Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppStart.toast(), AppStart.toast().contains("King Street West"));
    }

    @Test
    public void favouriteRemovedOnARowIsUnmarkedAndTheFavouritesSayThereAreNone() throws Exception {
        MainActivity main = AppStart.start();
        RecyclerView nearest = AppStart.list(AppStart.open(main, R.id.nav_nearby_masjids), R.id.grdSearchResult);
        // The first click marks row 0. The second click, on a marked row, asks for confirmation,
        // which AppStart.confirm accepts before the mark is cleared.
        row(nearest, 0).findViewById(R.id.favoriteBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(nearest, 0).findViewById(R.id.favoriteBtn).performClick();
        AppStart.confirm();
        assertTrue(shows(row(nearest, 0).findViewById(R.id.favoriteBtn), R.drawable.ic_favorites));
        // The database is checked directly as well as the drawable, so a mark cleared only on
        // screen would fail here.
        assertTrue(new FavoritesDataSource(main).getFavorites().isEmpty());

        AppStart.open(main, R.id.nav_favorite_masjids);
        // With no favourites left, opening the favourites screen toasts favorites_not_exist.
        assertEquals(main.getString(R.string.favorites_not_exist), AppStart.toast().trim());
    }

    @Test
    public void aTapOnARowBeingRemovedIsIgnored() throws Exception {
        MainActivity main = AppStart.start();
        // Masjid 1 is written straight to the data source, so the favourites screen has one row
        // without using the nearest list.
        new FavoritesDataSource(main).addFavorite(1);
        RecyclerView favorites = AppStart.list(AppStart.open(main, R.id.nav_favorite_masjids), R.id.recyclerViewFavorites);
        // The button's view is kept after its row is removed, so a second click can still reach
        // the listener of a row the adapter no longer holds.
        View unfavorite = row(favorites, 0).findViewById(R.id.favoriteBtn);
        unfavorite.performClick();
        AppStart.confirm();
        assertEquals(0, favorites.getAdapter().getItemCount());
        unfavorite.performClick(); // the row is still animating out
        // The latest dialog is still the dismissed confirmation, so the late tap must not have
        // opened a new one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void favouritesTheServerDoesNotKnowLeaveTheEmptyText() throws Exception {
        MainActivity main = AppStart.start();
        // Id 99 is a favourite the test server has no masjid for, so the screen should show the
        // empty text rather than a row.
        new FavoritesDataSource(main).addFavorite(99);
        TextView empty = AppStart.open(main, R.id.nav_favorite_masjids).findViewById(R.id.empty_text);
        // The favourites load asynchronously, so the test polls until the empty text is visible.
        TestApi.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.favorites_not_exist), empty.getText().toString());
    }
}
