/*
 * Checks the map tab's bus markers. Coarse location is granted first, then the activity is built
 * and the map fragment's GoogleMap is captured. The code waits until one marker exists for each of
 * the three vehicles in BusService.VEHICLES. It then checks each marker's position, rotation and
 * icon pixels, the my-location layer and the last-update text.
 */
package com.fenmerix.usubus;

import static com.fenmerix.usubus.BusService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusMapFragmentTest {
    @Rule
    public final BusService service = new BusService();

    @Test
    public void eachBusGetsItsRoutesTintedIconTurnedToItsHeading() throws Exception {
        // Granted before the activity is built, so the map starts with my-location on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
        Fragment mapTab = activity.getSupportFragmentManager().getFragments().get(0);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapTab.getChildFragmentManager().findFragmentById(R.id.fragment_map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        // The list is read once and then waited on, so it must be the one the map adds markers to
        // as the vehicles arrive.
        List<MarkerOptions> markers = map[0].getMarkers();
        waitFor(() -> markers.size() == 3);

        // Pixel (18, 20) lies in both icons, (10, 10) in the stop's square only.
        MarkerOptions moving = markers.get(0);
        assertEquals(41.747, moving.getPosition().latitude, 1e-9);
        assertEquals(90f, moving.getRotation(), 0f);
        Bitmap navigation = moving.getIcon().getBitmap();
        assertEquals(Color.parseColor("#0033A0"), navigation.getPixel(18, 20));
        // A pixel value of 0 means fully transparent, so the navigation icon does not cover the
        // square corner.
        assertEquals(0, navigation.getPixel(10, 10));
        // Under speed 1: the stop icon, not turned
        MarkerOptions stopped = markers.get(1);
        // Vehicle 9 has heading 180 but speed 0.5, so its rotation stays 0.
        assertEquals(0f, stopped.getRotation(), 0f);
        assertEquals(Color.parseColor("#2E8B57"), stopped.getIcon().getBitmap().getPixel(10, 10));
        // A route without an icon of its own: the plain black one
        assertEquals(30f, markers.get(2).getRotation(), 0f);
        assertEquals(Color.BLACK, markers.get(2).getIcon().getBitmap().getPixel(18, 20));

        // True because of the grant made before the activity was built.
        assertTrue(map[0].isMyLocationEnabled());
        TextView lastUpdate = mapTab.getView().findViewById(R.id.fragment_last_update_text_view);
        assertTrue(lastUpdate.getText().toString().startsWith("Last update: "));
    }
}
