/*
 * Shows, for each route, the stop nearest the device that currently has arrival data, refreshing
 * about every ten seconds. It combines three asynchronous sources: routes and arrival times from
 * TransitApi through the RouteListener callbacks, and the last known location, which is requested
 * once the Google API client connects after onStart. Each source leads to buildStopList. That
 * method falls back to a default location, builds only when routes and arrival times are both
 * present, and posts the result to showStops on the UI thread. reload restarts the refresh timer,
 * pause cancels it, and onStop disconnects the client.
 */
package com.fenmerix.usubus

import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import java.text.DateFormat
import java.util.Date

/*
 * A simple fragment showing nearby bus stops
 */
class NearbyStopsFragment() : Fragment(), SwipeRefreshLayout.OnRefreshListener, RouteListener,
                                GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private var refreshTimer: CountDownTimer? = null
    /**
     * Null until a location is set. buildStopList replaces null with the default location, and a
     * later location result overwrites that.
     */
    private var lastLocation: Location? = null
    private var apiClient: GoogleApiClient? = null
    private var dataLoader: TransitApi? = null
    private var timeFormat : DateFormat? = null
    private var lastUpdateText : TextView? = null

    private var recyclerView: RecyclerView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var page: Int = 0

    private var stops: MutableList<Stop>? = null
    private var routes: List<Route>? = null
    private var arrivalTimes: Map<Int, MutableList<Int>>? = null


    /**
     * Only routes and arrival times can really be missing here, because buildStopList fills
     * lastLocation before calling this.
     */
    private fun isReadyToShow(): Boolean{
        return if((this.getActivity() == null) || (this.routes == null) || (this.arrivalTimes == null) ||
            (lastLocation == null)) { false } else { true }
    }

    /**
     * Routes are fetched only while not yet cached, but arrival times are cleared and fetched
     * again on every call. Any exception is only printed before the timer restarts.
     */
    private fun reload() {
        refreshTimer!!.cancel()
        if (swipeRefresh != null) {
            swipeRefresh!!.setRefreshing(true)
        }
        try {
            if(this.routes == null){
                dataLoader!!.fetchRoutes()
            }
            arrivalTimes = null
            dataLoader!!.fetchStopArrivals()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        refreshTimer!!.start()
    }



    /**
     * Without coarse location permission it asks for it (request code 1) and builds with whatever
     * location is already set. Otherwise it starts an asynchronous last-location query. The
     * buildStopList call at the end can run before that listener fires, and the device location is
     * then used on a later rebuild. A null result is logged and left to the default-location
     * fallback.
     */
    private fun requestLocation(){

        val activity = this.getActivity()!!

        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(LOG_TAG, "No location permission!")
            ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        } else {
            val ctx = this.context
            if(ctx != null) {
                val locationClient = LocationServices.getFusedLocationProviderClient(ctx)
                locationClient.getLastLocation().addOnSuccessListener { location: Location? ->
                    lastLocation = location
                    if (lastLocation == null) {
                        Log.e(LOG_TAG, "Unable to find location")
                    }
                }
            }
        }

        buildStopList()

    }

    /**
     * Does a linear scan by straight-line distance from lastLocation. Strict less-than keeps the
     * earlier stop on a tie: stops at 300 m, 120 m and 120 m return the second one.
     */
    fun findNearestStop(route: Route) : Stop {
        val stops = route.getStops()!!
        var nearest = stops[0]
        var nearestDistance = Float.MAX_VALUE

        for(stop in route.getStops()!!) {
            val dist = lastLocation!!.distanceTo(stop.getLocation())
            if (dist < nearestDistance) {
                nearest = stop
                nearestDistance = dist
            }
        }

        return nearest;
    }

    // stop schedules
    private fun showStops(stops: List<Stop>) {

        val lastUpdate: String = "Last update: " + timeFormat!!.format(Date())
        lastUpdateText!!.setText(lastUpdate)

        if (swipeRefresh != null) {
            swipeRefresh!!.setRefreshing(false)
        }

        this.stops!!.clear()
        this.stops!!.addAll(stops)

        // The adapter is created once over the fragment's own list, which is refilled in place
        // above, and is then only refreshed.
        var adapter : StopListAdapter? = this.recyclerView!!.getAdapter() as StopListAdapter?

        if(adapter == null) {
            adapter = StopListAdapter(this.stops!!, this.getContext())
            this.recyclerView!!.setAdapter(adapter)
        }
        adapter!!.refresh()

    }


    /**
     * Yields at most one stop per route. A route is skipped when its nearest stop has no arrival
     * entry, even if a farther stop on it has one.
     */
    public fun buildStopList(){

        if(lastLocation == null){
            lastLocation = RouteParser.instance.defaultLocation
        }


        if(!isReadyToShow()) {
            return
        }


        // Read once: a reload on the main thread may clear arrivalTimes while a data callback
        // builds the list on another thread.
        val arrivalTimes = this.arrivalTimes ?: return
        val resultStops = mutableListOf<Stop>()
        for(route in this.routes!!) {
            val nearestStop = findNearestStop(route)
            if (arrivalTimes.get(nearestStop.getStopId()) != null) {
                nearestStop.setDescription(route.getName())
                nearestStop.setColor(route.getCode())
                // Set list of route ids currently running at the stop
                nearestStop.setRouteIds(arrivalTimes.get(nearestStop.getStopId()))
                resultStops.add(nearestStop)
            }
        }

        // When every route is skipped, one placeholder row keeps the list from being empty.
        if(resultStops.size == 0){

            var stop = Stop()
            stop.setName("No buses running")
            stop.setDescription("")
            stop.setColor("#ffffff")

            stop.setRouteIds(mutableListOf<Int>())
            resultStops.add(stop)

        }

        //reverses the order so the stop closest on later routes
        //is first
        resultStops.reverse()

        // Posted to the UI thread because showStops touches views and this can run from a loader
        // callback on another thread.
        this.getActivity()!!.runOnUiThread(
            {
                showStops(resultStops)
            }
        )

    }

    @Synchronized
    protected fun buildApiClient() {

        val activity = this.getActivity()!!

        apiClient = GoogleApiClient.Builder(activity)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
    }

    public fun setPage(page: Int){

        this.page = page

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_stops, container, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.fragment_my_recycler_view)

        recyclerView!!.setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(this.getContext())
        recyclerView!!.setLayoutManager(layoutManager)

        lastUpdateText = view.findViewById<TextView>(R.id.fragment_last_update_text_view)

        swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.fragment_swipe_refresh_layout)
        swipeRefresh!!.setOnRefreshListener(this)

        reload()

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?){

        super.onCreate(savedInstanceState)

        this.timeFormat = DateFormat.getTimeInstance()

        // Built in onCreate so that onStart, which runs later, has a client to connect.
        buildApiClient()

        dataLoader = TransitApi(this, this.getContext())

        // One-shot ten-second timer whose ticks do nothing. onFinish calls reload, which restarts
        // it, so refreshes repeat while the fragment is resumed.
        refreshTimer = object : CountDownTimer(REFRESH_INTERVAL_MS.toLong(), 1000) {

            override fun onTick(l: Long) {
            }

            override fun onFinish() {
                reload()
            }

        }

        stops = mutableListOf()

    }

    override fun onConnectionFailed(result: ConnectionResult) {
        Log.i(LOG_TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode())
    }

    override fun onRoutesLoaded(routes: List<Route>){
        this.routes = routes
        buildStopList()
    }

    override fun onArrivalTimesLoaded(arrivalTimes: Map<Int, MutableList<Int>>){
        this.arrivalTimes = arrivalTimes
        buildStopList()
    }

    override fun onBusLocationsLoaded(busLocations: List<BusLocation>) {

    }

    override fun onRefresh() {
        reload()
    }

    override fun onConnected(bundle: Bundle?) {

        // Location is requested only after the client connects, so each start of the fragment
        // fetches it again.
        requestLocation()

    }


    override fun onConnectionSuspended(i: Int) {
        Log.i(LOG_TAG, "Connection suspended")
        // Reconnects right away, and onConnected then requests the location again.
        apiClient!!.connect()
    }

    override fun onStart() {
        super.onStart()
        apiClient!!.connect()
    }

    override fun onStop() {
        // Disconnecting here pairs with the connect in onStart.
        apiClient!!.disconnect()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    override fun onPause() {
        refreshTimer!!.cancel()
        super.onPause()
    }


    companion object {

        private val REFRESH_INTERVAL_MS = 10000

        private val ARG_KEY: String = "ARG_PAGE"
        private val LOG_TAG = NearbyStopsFragment::class.java.getName() + "_LOG"

        /**
         * Stores the page both in the arguments bundle and, through setPage, in the field.
         */
        fun newInstance(page: Int): Fragment {
            val args = Bundle()
            args.putInt(ARG_KEY, page)
            var fragment = NearbyStopsFragment()
            fragment.setArguments(args)
            fragment.setPage(page)
            return fragment
        }

    }


}
