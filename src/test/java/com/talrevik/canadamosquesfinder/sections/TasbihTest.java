/*
 * Covers the tasbih counter, its save dialog, the saved-tasbih list and the warning on leaving.
 * The tests count and save under a name, refuse a duplicate or blank name, and delete rows while
 * the next row still acts on its own tasbih. They also check the back warning for an unsaved
 * count, including after recreation. The save and answer helpers drive the dialogs, row finds a
 * list row by its title, and open builds the activity that a row's open button started. setUp
 * removes every stored tasbih through TasbihDataSource, so no test sees another's rows.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppScreens.lastToast;
import static testsupport.AppScreens.text;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.address.SavedPlace;
import app.data.TasbihDataSource;
import testsupport.AppScreens;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
public class TasbihTest {

    /**
     * Used both to clear the table before each test and to check what was stored.
     */
    private TasbihDataSource store;

    @Before
    public void setUp() throws Exception {
        TestApi.server();
        store = new TasbihDataSource(RuntimeEnvironment.getApplication());
        // the app's database connection is static, so it outlives a test
        for (Object saved : store.getTasbihs()) store.removeTasbih(String.valueOf(((SavedPlace) saved).getId()));
    }

    @Test
    public void countedTasbihIsSavedListedAndOpensWithItsCount() {
        Tasbih tasbih = Robolectric.buildActivity(Tasbih.class).setup().get();
        assertEquals("Tasbih 1", text(tasbih.findViewById(R.id.textTasbihTitle)));
        // 34 taps on plus and one on minus leave a count of 33. Both the list row and the reopened
        // screen must show that count.
        for (int i = 0; i < 34; i++) tasbih.findViewById(R.id.buttonTasbihPlus).performClick();
        tasbih.findViewById(R.id.buttonTasbihMinus).performClick();
        save(tasbih, "Morning");
        assertEquals("Morning saved successfully.", lastToast());

        View row = row(Robolectric.buildActivity(TasbihSaved.class).setup().get(), "Morning");
        assertEquals("33", text(row.findViewById(R.id.countText)));
        Tasbih opened = open(row);
        // Checks the reopened screen's title and count together as the expected "name|count" pair.
        assertEquals("Morning|33", AppScreens.texts(opened, R.id.textTasbihTitle, R.id.textTasbihCount));
    }

    @Test
    public void sameNameIsRefusedAndAnotherNameThenSaves() {
        save(Robolectric.buildActivity(Tasbih.class).setup().get(), "Morning");
        Tasbih second = Robolectric.buildActivity(Tasbih.class).setup().get();
        second.findViewById(R.id.buttonTasbihPlus).performClick();
        // This activity counted once before trying the taken name, so after the refusal its count
        // is still unsaved. Back then raises the warning, and answering no keeps the screen open.
        save(second, "Morning");
        assertEquals("Unable to process. Please try to use a different name.", lastToast());
        second.onBackPressed();
        answer(false);
        assertFalse(second.isFinishing());
        save(second, "Evening");
        assertEquals("Evening saved successfully.", lastToast());
        assertEquals(2, store.getTasbihs().size());
        // A name made only of a space is rejected as invalid.
        save(second, " ");
        assertEquals("Please provide a valid name.", lastToast());
    }

    @Test
    public void deletedTasbihIsGoneAndTheNextActionHitsItsRow() {
        for (String name : new String[]{"First", "Second", "Third"}) save(Robolectric.buildActivity(Tasbih.class).setup().get(), name);
        TasbihSaved saved = Robolectric.buildActivity(TasbihSaved.class).setup().get();
        row(saved, "First").findViewById(R.id.deleteBtn).performClick();
        answer(true);
        assertEquals("First deleted.", lastToast());
        // row idles the looper before searching, so the confirmed delete has been applied when it
        // returns null.
        assertNull(row(saved, "First"));

        // Opening a row after a delete must open that row's own tasbih, not its neighbour's.
        assertEquals("Second", text(open(row(saved, "Second")).findViewById(R.id.textTasbihTitle)));
        row(saved, "Third").findViewById(R.id.deleteBtn).performClick();
        answer(true);
        List<?> left = store.getTasbihs();
        assertEquals(1, left.size());
        // Only "Second" remains, because "First" and "Third" were deleted.
        assertEquals("Second", ((SavedPlace) left.get(0)).getTitle());
    }

    @Test
    public void aRowBelowADeletedOneActsOnItsOwnTasbihBeforeTheListIsLaidOutAgain() {
        for (String name : new String[]{"First", "Second"}) save(Robolectric.buildActivity(Tasbih.class).setup().get(), name);
        TasbihSaved saved = Robolectric.buildActivity(TasbihSaved.class).setup().get();
        // The row view is taken before the delete, so after the removal it is stale and its
        // position may have shifted. Opening it must still reach "Second".
        View second = row(saved, "Second");
        row(saved, "First").findViewById(R.id.deleteBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms directly instead of through answer, because answer idles the whole looper and
        // would let the list lay out again.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the removal, before the list is laid out again
        assertEquals("Second", text(open(second).findViewById(R.id.textTasbihTitle)));
    }

    @Test
    public void unsavedCountWarnsBeforeLeaving() {
        Tasbih tasbih = Robolectric.buildActivity(Tasbih.class).setup().get();
        tasbih.findViewById(R.id.buttonTasbihPlus).performClick();
        tasbih.onBackPressed();
        assertEquals("Count has changed. Do you still want to exit?", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        answer(false);
        assertFalse(tasbih.isFinishing());
        tasbih.onBackPressed();
        answer(true);
        assertTrue(tasbih.isFinishing());
    }

    @Test
    public void unsavedCountStillWarnsAfterRotation() {
        ActivityController<Tasbih> screen = Robolectric.buildActivity(Tasbih.class).setup();
        screen.get().findViewById(R.id.buttonTasbihPlus).performClick();
        // Recreation must keep the count of 1, and the count must still count as unsaved, so back
        // does not finish the screen.
        Tasbih rotated = screen.recreate().get();
        assertEquals("1", text(rotated.findViewById(R.id.textTasbihCount)));
        rotated.onBackPressed();
        assertFalse(rotated.isFinishing());
    }

    private static void save(Tasbih tasbih, String name) {
        // Opens the name dialog, types the name and confirms with button1. Callers then read the
        // resulting toast.
        tasbih.findViewById(R.id.fabTasbihEdit).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.inputEditText)).setText(name);
        answer(true);
    }

    private static void answer(boolean yes) {
        // button1 is the positive button and button2 the negative one. Idling afterwards runs
        // whatever work the click posted.
        ShadowDialog.getLatestDialog().findViewById(yes ? android.R.id.button1 : android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Tasbih open(View row) {
        row.findViewById(R.id.openBtn).performClick();
        // Builds the Tasbih activity from the intent that the row's open button started, as
        // returned by AppScreens.started.
        return Robolectric.buildActivity(Tasbih.class, AppScreens.started(Tasbih.class)).setup().get();
    }

    /** The list row showing the tasbih of this name, or null. */
    private static View row(TasbihSaved saved, String name) {
        // Idles first so pending list changes are laid out. Only attached children are searched,
        // so a row that is not laid out reads as null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = saved.findViewById(R.id.rvSavedTasbihs);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i).findViewById(R.id.titleTex)).equals(name)) return list.getChildAt(i);
        }
        return null;
    }
}
