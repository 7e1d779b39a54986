/*
 * Shows live bus positions for each route as tinted, heading-rotated markers on a map and keeps
 * them current by polling. onCreate creates the TransitApi loader with this fragment as its
 * listener, plus a timer whose finish calls refresh. refresh restarts that timer, so fetches
 * repeat about every two seconds until onPause cancels it. The loader reports back through
 * onRoutesLoaded and onBusLocationsLoaded, which cache the data and call updateMarkers. Markers
 * are drawn only once the map is ready, route icons exist and locations have arrived, whichever of
 * these comes last.
 */
package com.fenmerix.usubus

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.text.DateFormat
import java.util.Date
import java.util.HashMap

class BusMapFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, RouteListener, OnMapReadyCallback {
    /**
     * Set by newInstance alongside the arguments bundle; a fragment recreated by the system keeps
     * only the bundle copy.
     */
    var page: Int = 0
    private var googleMap: GoogleMap? = null
    private var lastUpdateView: TextView? = null
    private var busLoader: TransitApi? = null
    private var refreshTimer: CountDownTimer? = null
    private var routes: List<Route>? = null
    private var busLocations: List<BusLocation>? = null
    /**
     * Maps routeId to a tinted navigation icon; stays null until the first onRoutesLoaded, and
     * updateMarkers draws nothing until then.
     */
    private var navIcons: HashMap<Int, Bitmap>? = null
    private var stopIcons: HashMap<Int, Bitmap>? = null

    companion object Factory {
        private val TIMER_DURATION_MS = 2000
        private val DEFAULT_LATITUDE = 41.7490326
        private val DEFAULT_LONGITUDE = -111.811
        private val DEFAULT_ZOOM = 14.75
        private val STOPPED_SPEED_THRESHOLD = 1.0
        private val ARG_PAGE_KEY = "ARG_PAGE"

        fun newInstance(page: Int): BusMapFragment {
            val args = Bundle()
            args.putInt(getArgKey(), page)
            val fragment = BusMapFragment()
            fragment.arguments = args
            fragment.page = page

            return fragment
        }

        fun getArgKey(): String {
            return ARG_PAGE_KEY
        }
    }

    /**
     * Picks the icon by speed, then falls back to the untinted drawable when routeId has no entry,
     * for example a bus on a route missing from the loaded route list.
     */
    private fun iconFor(b: BusLocation) : Bitmap {
        val icon: Bitmap?
        val id: Int

        // A bus slower than STOPPED_SPEED_THRESHOLD is drawn with the stop icon; otherwise it gets
        // the arrow-shaped navigation icon.
        if (b.groundSpeed < STOPPED_SPEED_THRESHOLD) {
            // Safe to dereference here because buildRouteIcons assigns both maps together, and
            // updateMarkers only runs once navIcons is set.
            icon = stopIcons!![b.routeId]
            id = R.drawable.ic_stop_black_36dp
        } else {
            icon = navIcons!![b.routeId]
            id = R.drawable.ic_navigation_black_36dp
        }

        return icon ?: BitmapFactory.decodeResource(resources, id)
    }

    private fun drawBusMarker(latLng: LatLng, b: BusLocation) {
        // Heading is used directly as the marker's clockwise rotation in degrees.
        val options = MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(iconFor(b)))
            .rotation(b.heading.toFloat())
        // Stopped buses show the stop icon, which is not rotated
        if (b.groundSpeed < STOPPED_SPEED_THRESHOLD) {
            options.rotation(0.0f)
        }
        googleMap!!.addMarker(options)
    }

    /**
     * Returns ARGB ints in row-major order, using the bitmap width as the row stride.
     */
    private fun Bitmap.toPixels() : IntArray {
        val array = IntArray(width * height)
        this.getPixels(array, 0, width, 0, 0, width, height)
        return array
    }



    /**
     * Turns every pixel that is not exactly 0 into the full route colour, including
     * half-transparent edge pixels. For example, 0x80000000 becomes the colour and 0 stays 0, so
     * only the icon's shape survives.
     */
    private fun tintPixels(pixels: IntArray, color: Int): IntArray {
        val result = IntArray(pixels.size) { 0 }
        for (i in result.indices) {
            if (pixels[i] != 0) {
                result[i] = color
            }
        }
        return result
    }

    /**
     * The timer is cancelled first so that a manual call and a timer call cannot both leave it
     * running. Routes are requested only until onRoutesLoaded stores them. A failed fetch is
     * printed and the timer still restarts, so polling continues.
     */
    private fun refresh() {
        refreshTimer!!.cancel()
        try {
            if(routes == null)
                busLoader!!.fetchRoutes()
            busLoader!!.fetchBusLocations()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        refreshTimer!!.start()
    }

    private fun initMap() {
        // getMapAsync answers later through onMapReady, which sets googleMap, so this does nothing
        // once the map exists.
        if (googleMap == null) {
            val childManager = childFragmentManager
            val fragment = childManager.findFragmentById(R.id.fragment_map) as SupportMapFragment
            fragment.getMapAsync(this)
        }
    }

    private fun updateMarkers() {
        val activity = activity
        if(activity == null || googleMap == null || navIcons == null || busLocations == null) {
            return
        }

        // GoogleMap must be used on the main thread, so all marker work is posted there.
        activity.runOnUiThread {
            // All old markers are removed and the whole set is redrawn on every update.
            googleMap!!.clear()

            for (b in busLocations!!) {
                val location = b.location
                drawBusMarker(LatLng(location!!.latitude, location.longitude), b)
            }

            val update = "Last update: " + DateFormat.getTimeInstance().format(Date())
            lastUpdateView!!.text = update
        }
    }

    /**
     * Rebuilds both icon maps from scratch; the two drawables are decoded once and tinted once per
     * route.
     */
    private fun buildRouteIcons(routes: List<Route>) {
        navIcons = HashMap()
        stopIcons = HashMap()

        val icon = BitmapFactory.decodeResource(resources, R.drawable.ic_navigation_black_36dp)
        val stop = BitmapFactory.decodeResource(resources, R.drawable.ic_stop_black_36dp)
        val iconPixels = icon.toPixels()
        val stopPixels = stop.toPixels()

        for (route in routes) {
            // route.code must be a colour string such as "#FF0000" (giving 0xFFFF0000); anything
            // Color.parseColor rejects throws here.
            val color = Color.parseColor(route.code)
            val tintedIconPixels = tintPixels(iconPixels, color)
            val tintedStopPixels = tintPixels(stopPixels, color)
            val tintedIcon = Bitmap.createBitmap(tintedIconPixels, icon.width, icon.height, Bitmap.Config.ARGB_8888)
            val tintedStop = Bitmap.createBitmap(tintedStopPixels, stop.width, stop.height, Bitmap.Config.ARGB_8888)
            navIcons!![route.routeId] = tintedIcon
            stopIcons!![route.routeId] = tintedStop
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        busLoader = TransitApi(this, context)
        // The 500 ms ticks do nothing; only onFinish matters, giving one refresh 2000 ms after
        // each refresh call.
        refreshTimer = object : CountDownTimer(TIMER_DURATION_MS.toLong(), 500) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() = this@BusMapFragment.refresh()
        }

        refresh()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the fragment already has a view, it is detached from its old parent. An
        // InflateException, raised when the map fragment already exists, leaves that old view in
        // use.
        var layout: View? = view
        if (view != null) {
            val parent = view!!.parent as ViewGroup
            parent.removeView(view)
        }
        try {
            layout = inflater.inflate(R.layout.fragment_bus_maps, container, false)
        } catch (e: InflateException) {
            /* map is already there, just return view as it is */
        }

        lastUpdateView = layout?.findViewById<TextView>(R.id.fragment_last_update_text_view)

        initMap()

        return layout
    }

    /**
     * Centres the camera on the fixed default point, draws any data that arrived before the map,
     * and shows the user's location only when coarse location permission is already granted.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        val center = CameraUpdateFactory.newLatLngZoom(LatLng(DEFAULT_LATITUDE, DEFAULT_LONGITUDE), DEFAULT_ZOOM.toFloat())
        this.googleMap!!.moveCamera(center)
        this.updateMarkers()

        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap!!.isMyLocationEnabled = true
        }
    }

    override fun onRoutesLoaded(routes: List<Route>) {
        // Icons are built before routes is set, so updateMarkers sees navIcons ready. Setting
        // routes also stops refresh from requesting routes again.
        buildRouteIcons(routes)
        this.routes = routes
        updateMarkers()
    }

    override fun onArrivalTimesLoaded(arrivalTimes: Map<Int, List<Int>>) {}

    override fun onBusLocationsLoaded(busLocations: List<BusLocation>) {
        this.busLocations = busLocations
        updateMarkers()
    }

    /**
     * Redraws from cached data only; no new fetch is made.
     */
    override fun onRefresh() {
        updateMarkers()
    }

    override fun onResume() {
        initMap()
        refresh()

        super.onResume()
    }

    override fun onPause() {
        // Stops polling while paused; onResume starts it again through refresh.
        refreshTimer!!.cancel()
        super.onPause()
    }
}
