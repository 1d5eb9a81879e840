/*
 * Checks the two fragments of nav_graph by hosting a NavHostFragment for it in a bare
 * FragmentActivity and clicking each fragment's button to move to the other. FirstFragment is the
 * start destination. The main looper is idled after each click so the navigation runs before the
 * destination and the primary fragment are checked.
 */
package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.talrevik.canadamosquesfinder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationFragmentsTest {

    @Test
    public void eachButtonNavigatesToTheOtherFragment() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NavHostFragment host = NavHostFragment.create(R.xml.nav_graph);
        // commitNow with the host as primary navigation fragment puts the start destination in
        // place before the first assert.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).setPrimaryNavigationFragment(host).commitNow();
        assertEquals(FirstFragment.class, host.getChildFragmentManager().getPrimaryNavigationFragment().getClass());

        activity.findViewById(R.id.button_first).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both the controller's destination and the shown fragment's class are checked, so a
        // destination change without the fragment swapping would fail.
        assertEquals(R.id.SecondFragment, host.getNavController().getCurrentDestination().getId());
        assertEquals(SecondFragment.class, host.getChildFragmentManager().getPrimaryNavigationFragment().getClass());

        activity.findViewById(R.id.button_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.FirstFragment, host.getNavController().getCurrentDestination().getId());
        assertEquals(FirstFragment.class, host.getChildFragmentManager().getPrimaryNavigationFragment().getClass());
    }
}
