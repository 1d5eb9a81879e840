/*
 * Shows only the menu items that belong to the current screen. showScreen stores the given Menu
 * and picks the id array for that MenuScreen. applyItemVisibility then hides every item and shows
 * the listed ones. The Menu stays in a static field between calls.
 */
package app.masjid.actions;

import android.view.Menu;

import com.talrevik.canadamosquesfinder.R;

@SuppressWarnings({"SameParameterValue", "RedundantSuppression"})
public abstract class MenuController
{
    // Assigned at the start of each showScreen call, before applyItemVisibility reads it.
    private static Menu menu;

    // Nested enums are implicitly static, which is what the suppressed warning refers to.
    @SuppressWarnings("UnnecessaryInterfaceModifier")
    public static enum MenuScreen
    {
        /**
         * One constant per screen; showScreen maps each one to one id array.
         */
        MAIN,
        NEAR_YOU,
        DIRECTORY,
        MASJID_MAP,
        FAVORITES,
        PRAYER_TIMINGS,
        PRAYER_TIMINGS_MENU,
        ADD_MASJID,
        ANNOUNCEMENTS,
        ABOUT,
        HELP,
        EVENTS,
        ADD_TASBIH
    }

    // Each array lists the item ids visible on one screen. An empty array, as for the map,
    // favourites and events screens, leaves every item hidden.
    private static final int[] mainMenuIds = new int[]{
            R.id.action_nfc,
            R.id.action_announcements
    };

    private static final int[] nearYouIds = new int[]{
            R.id.menu_reload_location
    };

    private static final int[] directoryIds = new int[]{
            R.id.menu_masjid_directory
    };

    private static final int[] masjidMapIds = new int[]{
    };

    private static final int[] favoritesIds = new int[]{
    };

    private static final int[] eventsIds = new int[]{
    };

    private static final int[] addTasbihIds = new int[]{
            R.id.menuOpenDeviceTasbih,
    };

    private static final int[] prayerTimingsIds = new int[]{
            R.id.change_location,
            R.id.current_day,
    };

    private static final int[] prayerTimingsMenuIds = new int[]{
            R.id.action_current_2,
    };

    private static final int[] addMasjidIds = new int[]{
            R.id.menu_search_south_asian_masjids
    };

    private static final int[] announcementsIds = new int[]{
            R.id.share
    };

    private static final int[] aboutIds = new int[]{
            R.id.menu_share
    };

    private static final int[] helpIds = new int[]{
            R.id.action_share
    };

    // Hides every item first, so no item from the previous screen stays visible, then shows the
    // listed ids. Every listed id must exist in the stored menu, because the result of findItem is
    // used without a null check.
    private static void applyItemVisibility(int[] ids)
    {
        for (int i = 0; i < menu.size(); i++) menu.getItem(i).setVisible(false);
        for (int j : ids) menu.findItem(j).setVisible(true);
    }

    public static void showScreen(MenuScreen menuScreen, Menu menuParam)
    {
        menu = menuParam;

        switch (menuScreen)
        {
            case ABOUT:
                applyItemVisibility(aboutIds);
                break;

            case HELP:
                applyItemVisibility(helpIds);
                break;

            case EVENTS:
                applyItemVisibility(eventsIds);
                break;

            case ADD_TASBIH:
                applyItemVisibility(addTasbihIds);
                break;

            case NEAR_YOU:
                applyItemVisibility(nearYouIds);
                break;

            case DIRECTORY:
                applyItemVisibility(directoryIds);
                break;

            case MASJID_MAP:
                applyItemVisibility(masjidMapIds);
                break;

            case FAVORITES:
                applyItemVisibility(favoritesIds);
                break;

            case PRAYER_TIMINGS:
                applyItemVisibility(prayerTimingsIds);
                break;

            case PRAYER_TIMINGS_MENU:
                applyItemVisibility(prayerTimingsMenuIds);
                break;

            case ADD_MASJID:
                applyItemVisibility(addMasjidIds);
                break;

            case MAIN:
                applyItemVisibility(mainMenuIds);
                break;

            case ANNOUNCEMENTS:
                applyItemVisibility(announcementsIds);
                break;

            // Each of the 13 constants has its own case, so only a constant without a case reaches
            // this branch, and it leaves the menu as it was.
            default:
                break;
        }
    }
}
