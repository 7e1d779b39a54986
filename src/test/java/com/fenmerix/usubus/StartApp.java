/*
 * Selects each tab in turn and pumps the main looper for a fixed time, so the loads can finish. On
 * the first tab it also prints the options menu titles. For each tab it prints the visible
 * fragment's texts, list rows and map markers, then draws the window's decor view into an image
 * file. It uses no BusService rule, so requests go to whatever server the property names, or to
 * Config's localhost default.
 */
package com.fenmerix.usubus;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * The start (see the README): opens the app as a user does, in Robolectric, against the bus data
 * service at the system property usubus.base_url. Shows each tab in turn, prints what it shows and
 * writes a picture of the screen to target/usubus-tab-N.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The getter reads the property, so the printed address is the one the app will use.
        System.out.println("Bus data service: " + Config.Companion.getBASE_URL());
        TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            // The app loads on OkHttp's threads and shows the results on the main looper.
            for (int wait = 0; wait < 30; wait++) {
                // Thirty rounds of 100 ms, about three seconds, with no condition checked; a slow
                // server can leave a tab partly loaded when it is printed.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The menu is built once, on the first tab only.
            if (i == 0) {
                Menu menu = new RoboMenu(activity);
                activity.onCreateOptionsMenu(menu);
                for (int item = 0; item < menu.size(); item++) {
                    System.out.println("Menu: " + menu.getItem(item).getTitle());
                }
            }
            System.out.println("== Tab " + tabs.getTabAt(i).getText());
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // The pager also keeps neighbouring tabs alive, so the visible hint picks out the
                // fragment of the selected tab.
                if (fragment.getUserVisibleHint()) {
                    print(fragment);
                }
            }
            View screen = activity.getWindow().getDecorView();
            // Bitmap.createBitmap throws if the decor view's width or height is zero.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // Tab 0 writes usubus-tab-0.png. The target directory must already exist, because
            // FileOutputStream creates no directories.
            try (FileOutputStream out = new FileOutputStream("target/usubus-tab-" + i + ".png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void print(Fragment fragment) {
        // Plain texts are printed as they are; a list is printed through its rows.
        for (View view : views(fragment.getView())) {
            if (view instanceof TextView) {
                System.out.println(((TextView) view).getText());
            } else if (view instanceof RecyclerView) {
                for (String row : BusService.rows((RecyclerView) view)) {
                    System.out.println("  " + row);
                }
            }
        }
        // Each child fragment is cast to a map fragment, and its markers are printed from the map
        // callback.
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            ((SupportMapFragment) child).getMapAsync(map -> {
                for (MarkerOptions marker : map.getMarkers()) {
                    System.out.printf("  bus marker at %.4f, %.4f turned %.0f degrees%n",
                            marker.getPosition().latitude, marker.getPosition().longitude, marker.getRotation());
                }
            });
        }
    }

    /** The view and its descendants, but not those of a list's rows. */
    private static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        // Lists are not descended into, so row texts print once, through BusService.rows, and not
        // again as loose TextViews.
        if (view instanceof ViewGroup && !(view instanceof RecyclerView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }
}
