package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.data.DatabaseHelper;
import app.data.FavoritesDataSource;
import testsupport.AppStart;
import testsupport.GivenGeocoder;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GivenGeocoder.class)
public class FavoriteMasjidsTest {

    @Before
    public void setUp() throws Exception {
        TestApi.server();
        // the database connection is static and outlives a test in this sandbox
        if (DatabaseHelper.writableDatabase != null) DatabaseHelper.writableDatabase.delete("FAV_LIST", null, null);
    }

    @Test
    public void favouriteAddedOnARowIsMarkedKeptOverARestartListedAndRemoved() throws Exception {
        MainActivity main = AppStart.start(43.65, -79.38, AppStart.place("King Street West", "Toronto", 43.65, -79.38));
        NearestMasjids near = AppStart.open(main, R.id.nav_nearby_masjids);
        RecyclerView list = near.findViewById(R.id.grdSearchResult);
        TestApi.await(() -> list.getAdapter() != null);
        row(list, 1).findViewById(R.id.favoriteBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(row(list, 1), R.drawable.ic_unfavorite));

        // the app starts again: the favourite marks come from FAV_LIST
        MainActivity.subscribedMasjidIds = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list2 = ((NearestMasjids) AppStart.open(main, R.id.nav_nearby_masjids)).findViewById(R.id.grdSearchResult);
        TestApi.await(() -> list2.getAdapter() != null);
        assertTrue(shows(row(list2, 0), R.drawable.ic_favorites));
        assertTrue(shows(row(list2, 1), R.drawable.ic_unfavorite));

        FavoriteMasjids favorites = AppStart.open(main, R.id.nav_favorite_masjids);
        RecyclerView favList = favorites.findViewById(R.id.recyclerViewFavorites);
        TestApi.await(() -> favList.getAdapter() != null);
        assertEquals(1, favList.getAdapter().getItemCount());
        assertTrue(AppStart.text(row(favList, 0)).startsWith("North York Sample Jafari Centre\n300 Example Drive"));
        // the address of the fix reaches the screen
        Intent lookup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppStart.toast(), AppStart.toast().contains("King Street West"));

        row(favList, 0).findViewById(R.id.unfavoriteBtn).performClick();
        AppStart.confirm();
        assertEquals(0, favList.getAdapter().getItemCount());
        assertTrue(new FavoritesDataSource(main).getFavorites().isEmpty());
    }

    @Test
    public void favouriteRemovedOnARowIsUnmarkedAndTheFavouritesSayThereAreNone() throws Exception {
        MainActivity main = AppStart.start(43.65, -79.38, AppStart.place("King Street West", "Toronto", 43.65, -79.38));
        NearestMasjids near = AppStart.open(main, R.id.nav_nearby_masjids);
        RecyclerView list = near.findViewById(R.id.grdSearchResult);
        TestApi.await(() -> list.getAdapter() != null);
        row(list, 0).findViewById(R.id.favoriteBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(list, 0).findViewById(R.id.favoriteBtn).performClick();
        AppStart.confirm();
        assertTrue(shows(row(list, 0), R.drawable.ic_favorites));
        assertTrue(new FavoritesDataSource(main).getFavorites().isEmpty());

        AppStart.open(main, R.id.nav_favorite_masjids);
        assertEquals(main.getString(R.string.favorites_not_exist), AppStart.toast().trim());
    }

    @Test
    public void favouritesTheServerDoesNotKnowLeaveTheEmptyText() throws Exception {
        MainActivity main = AppStart.start(43.65, -79.38, AppStart.place("King Street West", "Toronto", 43.65, -79.38));
        new FavoritesDataSource(main).addFavorite(99);
        FavoriteMasjids favorites = AppStart.open(main, R.id.nav_favorite_masjids);
        TextView empty = favorites.findViewById(R.id.empty_text);
        TestApi.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.favorites_not_exist), empty.getText().toString());
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Whether the row's favourite button shows the given drawable (which may name another). */
    private static boolean shows(View row, int drawable) {
        return shadowOf(((ImageView) row.findViewById(R.id.favoriteBtn)).getDrawable()).getCreatedFromResId()
                == shadowOf(row.getContext().getDrawable(drawable)).getCreatedFromResId();
    }
}
