package com.talrevik.canadamosquesfinder.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevik.canadamosquesfinder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.AppStart;
import testsupport.GivenGeocoder;
import testsupport.TestApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GivenGeocoder.class)
public class NearestMasjidsTest {

    @Before
    public void setUp() throws Exception {
        TestApi.server();
    }

    @Test
    public void listsTheNearestMasjidsInOrderWithDistancesUnderTheDevicesAddress() throws Exception {
        NearestMasjids screen = AppStart.open(AppStart.start(43.65, -79.38,
                AppStart.place("King Street West", "Toronto", 43.65, -79.38)), R.id.nav_nearby_masjids);
        RecyclerView list = screen.findViewById(R.id.grdSearchResult);
        TextView address = screen.findViewById(R.id.locationText);
        TestApi.await(() -> list.getAdapter() != null && address.length() > 0);

        assertTrue(address.getText().toString(), address.getText().toString().contains("King Street West Toronto, Ontario M5H 2N2, Canada"));
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("Downtown Sample Masjid\n100 Example Street Toronto Ontario, M5H 1A1 Canada [*0.50 km]\n"
                        + "North York Sample Jafari Centre\n300 Example Drive Toronto Ontario, M2N 4D4 Canada [*12.65 km]\n"
                        + "Scarborough Sample Islamic Centre\n25 Sample Avenue Toronto Ontario, M1P 2B2 Canada [*16.85 km]\n",
                AppStart.text(list.findViewHolderForAdapterPosition(0).itemView) + AppStart.text(list.findViewHolderForAdapterPosition(1).itemView)
                        + AppStart.text(list.findViewHolderForAdapterPosition(2).itemView));
    }
}
