/*
 * Checks that the help screen lists its rows with the right icons and texts, and that both the
 * help and about screens offer a share item. A click on that item must share the download text.
 * assertRow and assertShares do the idling, menu building and lookups, so each test only names the
 * screen and the expected resource ids.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppScreens;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class HelpAndAboutTest {

    @Before
    public void setUp() throws Exception {
        TestApi.server();
    }

    @Test
    public void helpListShowsItsRowsWithIconsAndTexts() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        RecyclerView list = help.findViewById(R.id.recyclerViewHelp);
        // The help list holds 22 rows, so position 21 is the last.
        assertEquals(22, list.getAdapter().getItemCount());
        // the screen names each icon and text by its numeric id, which public.xml keeps
        assertRow(help, list, 0, R.drawable.ic_nearby, R.string.help_nearby);
        assertRow(help, list, 1, R.drawable.ic_map, R.string.help_map);
        // A row outside the viewport has no view holder, so the list scrolls before row 21 is
        // checked, and assertRow idles so the layout runs.
        list.scrollToPosition(21);
        assertRow(help, list, 21, R.drawable.findmasjid_focused, R.string.help_search);

        assertShares(help, R.id.action_share);
    }

    @Test
    public void aboutScreenSharesTheApp() {
        AboutApp about = Robolectric.buildActivity(AboutApp.class).setup().get();
        assertEquals(about.getString(R.string.mn_about), about.getSupportActionBar().getTitle().toString());
        assertShares(about, R.id.menu_share);
    }

    private static void assertRow(Activity screen, RecyclerView list, int position, int icon, int text) {
        // Idling lets pending layout finish; otherwise findViewHolderForAdapterPosition can return
        // null for the position.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(screen.getString(text), ((TextView) row.findViewById(R.id.label_text)).getText().toString());
        // The check compares the resource id the drawable was created from, rather than comparing
        // drawable objects.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.icon_arrow)).getDrawable()).getCreatedFromResId());
    }

    private static void assertShares(Activity screen, int item) {
        // The PopupMenu only supplies an empty Menu, which the screen's own onCreateOptionsMenu
        // fills.
        Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(item).isVisible());
        // Clicking through the shadow runs the screen's item handling, and AppScreens.shared then
        // returns what was shared.
        shadowOf(screen).clickMenuItem(item);
        assertTrue(AppScreens.shared().contains("Download the Free App!"));
    }
}
