/*
 * Hosts the app's three tabs (map, nearest stops and my stops) in a ViewPager linked to a
 * TabLayout, with a banner ad under them. onCreate starts crash reporting and ads, wires up the
 * tabs and loads the ad. The ad view's pause, resume and destroy calls follow the activity's own
 * lifecycle. The menu opens StopPicker or asks every attached fragment to refresh. A granted
 * permission request with code 1 rebuilds the tabs.
 */
package com.fenmerix.usubus

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import io.fabric.sdk.android.Fabric

class TabLayoutActivity : AppCompatActivity() {
    private var tabLayout: TabLayout? = null
    private var adView: AdView? = null
    private var viewPager: ViewPager? = null
    /**
     * Must match the cases in TabPagerAdapter: positions 0 and 1, then 2 through the else branch.
     */
    private val tabCount = 3

    /**
     * Each call installs a new adapter and relinks the tabs to the pager; it runs from onCreate
     * and again after a permission grant.
     */
    private fun setupTabs() {
        viewPager?.adapter = TabPagerAdapter(supportFragmentManager)
        tabLayout?.setupWithViewPager(viewPager)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_tabbed)

        MobileAds.initialize(applicationContext, "ca-app-pub-0000000000000000~0000000000")

        // Removes the action bar shadow so that it sits flush with the tabs.
        supportActionBar?.elevation = 0f
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.pager)
        setupTabs()
        adView = findViewById(R.id.adView)
        // Requests are built with a registered test device, so ads served on that device are test
        // ads.
        val adRequest: AdRequest = AdRequest.Builder().addTestDevice("1375CA61C19866A2AE1B4118A48D92A8").build()
        adView?.loadAd(adRequest)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_tabbed, menu)
        return true
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> startActivity(Intent(this, StopPicker::class.java))
            // Every fragment held by the support manager is cast to OnRefreshListener, so each one
            // added there must implement it or this cast throws. BusMapFragment responds by
            // redrawing its markers.
            R.id.action_refresh -> for (fragment in supportFragmentManager.fragments) {
                (fragment as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            }
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                // An empty grantResults array, as after a cancelled request, is treated as a
                // denial.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupTabs()
                } else {
                    Toast.makeText(this, "Need location permissions!", Toast.LENGTH_LONG).show()
                }
                return
            }

            // Add other 'when' lines to check for other
            // permissions this app might request
            else -> {
                // Ignore all other requests.
            }
        }
    }

    override fun onResume() {
        adView?.resume()
        super.onResume()
    }

    /**
     * getItem maps positions to fragments: 0 is the map, 1 is nearby stops, and any other is my
     * stops. getPageTitle uses the same mapping, so titles and pages line up.
     */
    inner class TabPagerAdapter(fm: FragmentManager ) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return when(position) {
                0 -> BusMapFragment.newInstance(position)
                1 -> NearbyStopsFragment.newInstance(position)
                else -> MyStopsFragment.newInstance(position)
            }
        }

        override fun getCount(): Int {
            return tabCount
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when(position) {
                0 -> "Map"
                1 -> "Nearest Stops"
                else -> "My Stops"
            }
        }
    }
}
