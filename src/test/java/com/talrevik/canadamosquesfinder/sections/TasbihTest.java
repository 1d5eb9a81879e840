package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.address.SavedPlace;
import app.data.TasbihDataSource;
import testsupport.FromMainScreen;

@RunWith(RobolectricTestRunner.class)
public class TasbihTest {

    @Before
    public void emptyTheSavedList() {
        // the database connection is static and outlives a test
        TasbihDataSource store = new TasbihDataSource(RuntimeEnvironment.getApplication());
        for (Object saved : store.getTasbihs()) store.removeTasbih(String.valueOf(((SavedPlace) saved).getId()));
    }

    @Test
    public void countedTasbihIsSavedListedAndOpensWithItsCount() {
        Tasbih tasbih = Robolectric.buildActivity(Tasbih.class).setup().get();
        assertEquals("Tasbih 1", text(tasbih, R.id.textTasbihTitle));
        for (int i = 0; i < 34; i++) tasbih.findViewById(R.id.buttonTasbihPlus).performClick();
        tasbih.findViewById(R.id.buttonTasbihMinus).performClick();
        save(tasbih, "Morning");
        assertEquals("Morning saved successfully.", lastToast());

        TasbihSaved saved = Robolectric.buildActivity(TasbihSaved.class).setup().get();
        View row = row(saved, "Morning");
        assertEquals("33", text(row, R.id.countText));
        row.findViewById(R.id.openBtn).performClick();
        Tasbih opened = Robolectric.buildActivity(Tasbih.class, FromMainScreen.started(Tasbih.class)).setup().get();
        assertEquals("Morning", text(opened, R.id.textTasbihTitle));
        assertEquals("33", text(opened, R.id.textTasbihCount));
        assertEquals(View.VISIBLE, opened.findViewById(R.id.textTasbihAddedDate).getVisibility());
    }

    @Test
    public void sameNameIsRefusedAndAnotherNameThenSaves() {
        save(Robolectric.buildActivity(Tasbih.class).setup().get(), "Morning");
        Tasbih second = Robolectric.buildActivity(Tasbih.class).setup().get();
        second.findViewById(R.id.buttonTasbihPlus).performClick();
        save(second, "Morning");
        assertEquals("Unable to process. Please try to use a different name.", lastToast());
        save(second, "Evening");
        assertEquals("Evening saved successfully.", lastToast());
        assertEquals(2, new TasbihDataSource(second).getTasbihs().size());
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
        assertNull(row(saved, "First"));
        assertEquals(2, new TasbihDataSource(saved).getTasbihs().size());

        row(saved, "Second").findViewById(R.id.openBtn).performClick();
        Intent open = FromMainScreen.started(Tasbih.class);
        assertEquals("Second", Robolectric.buildActivity(Tasbih.class, open).setup().get().<TextView>findViewById(R.id.textTasbihTitle).getText());
        row(saved, "Third").findViewById(R.id.deleteBtn).performClick();
        answer(true);
        assertEquals("Third deleted.", lastToast());
        List<?> left = new TasbihDataSource(saved).getTasbihs();
        assertEquals(1, left.size());
        assertEquals("Second", ((SavedPlace) left.get(0)).getTitle());
    }

    @Test
    public void unsavedCountWarnsBeforeLeaving() {
        Tasbih tasbih = Robolectric.buildActivity(Tasbih.class).setup().get();
        tasbih.findViewById(R.id.buttonTasbihPlus).performClick();
        tasbih.onBackPressed();
        assertEquals("Count has changed. Do you still want to exit?", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
        answer(false);
        assertFalse(tasbih.isFinishing());
        tasbih.onBackPressed();
        answer(true);
        assertTrue(tasbih.isFinishing());

        Tasbih savedOne = Robolectric.buildActivity(Tasbih.class).setup().get();
        savedOne.findViewById(R.id.buttonTasbihPlus).performClick();
        save(savedOne, "Morning");
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        savedOne.onBackPressed();
        assertTrue(savedOne.isFinishing());
        assertEquals(nameDialog, ShadowDialog.getLatestDialog());
    }


    private static void save(Tasbih tasbih, String name) {
        tasbih.findViewById(R.id.fabTasbihEdit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.inputEditText)).setText(name);
        answer(true);
    }

    private static void answer(boolean yes) {
        ShadowDialog.getLatestDialog().findViewById(yes ? android.R.id.button1 : android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row showing the tasbih of this name, or null. */
    private static View row(Activity saved, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = saved.findViewById(R.id.rvSavedTasbihs);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.titleTex).equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    private static String text(Object screen, int id) {
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static String lastToast() {
        return AddMasjidTest.toasts().get(AddMasjidTest.toasts().size() - 1);
    }
}
