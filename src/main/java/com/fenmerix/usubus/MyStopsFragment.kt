/*
 * Shows the user's saved bus stops with their current arrival data and refreshes them about every
 * ten seconds. On resume the saved stop ids are read, then reload asks TransitApi for routes
 * (fetched only once, then kept) and fresh arrival times. Each loader callback stores its result
 * and calls buildStopList, which builds only once both results are present, and hands the list to
 * showStops on the UI thread. A CountDownTimer restarted by every reload drives the periodic
 * refresh, and pause cancels it. onCreate must run before the view or any reload, since it creates
 * the timer, loader and collections.
 */
package com.fenmerix.usubus

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.DateFormat
import java.util.Date

/*
 * A fragment showing the bus stops selected by the user
 */
public class MyStopsFragment() : Fragment(), SwipeRefreshLayout.OnRefreshListener, RouteListener {

    /**
     * Created in onCreate. reload cancels and restarts it, so refreshes never stack and the
     * interval counts from the latest reload.
     */
    private var refreshTimer: CountDownTimer? = null

    private var dataLoader: TransitApi? = null
    private var timeFormat : DateFormat? = null
    private var lastUpdateText : TextView? = null

    private var recyclerView: RecyclerView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var page: Int = 0

    private var stops: MutableList<Stop>? = null
    private var routes: List<Route>? = null
    /**
     * Arrival data keyed by stop id; each list is passed to its stop as route ids. Set to null at
     * the start of each reload so stale times are never combined with a new fetch.
     */
    private var arrivalTimes: Map<Int, MutableList<Int>>? = null

    /**
     * Used as a set of wanted stop ids: only the presence of a key is checked, not its value.
     */
    private var selectedStops: MutableMap<Int, Boolean>? = null
    /**
     * Needs an attached activity to post to the UI thread, plus routes, arrival times and the
     * selection. False makes buildStopList do nothing until the other callback arrives.
     */
    private fun isReadyToShow(): Boolean {
        return if ((this.getActivity() == null) || (this.routes == null) || (this.arrivalTimes == null) ||
            (this.selectedStops == null)) {
            false
        } else {
            true
        }
    }

    /**
     * Shows the spinner, starts the fetches and restarts the timer; results come back through
     * onRoutesLoaded and onArrivalTimesLoaded. An exception from a fetch is only printed, and the
     * timer still restarts, so the next attempt comes ten seconds later.
     */
    private fun reload() {
        refreshTimer!!.cancel()
        if (swipeRefresh != null) {
            swipeRefresh!!.setRefreshing(true)
        }
        try {
            if(routes == null){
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
     * Rebuilds the selection from preferences on each call, and clearing first drops stops the
     * user removed. A saved value of "12,7," splits to "12", "7" and "", and after the trailing
     * empty entry is dropped the keys 12 and 7 are set.
     */
    private fun loadSelection(){

        selectedStops!!.clear()

        val sharedPref = this.getContext()!!.getSharedPreferences(
            Config.PREFS_NAME, Context.MODE_PRIVATE)

        val savedStops = sharedPref.getString(Config.SELECTED_STOPS, "")!!
        if (!savedStops.isEmpty()) {
            // comma separated stop ids, trailing empty entries dropped
            val stops = savedStops.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for(id in stops){
                selectedStops!![id.toInt()] = true
            }
        }

    }

    // stop schedules
    private fun showStops(stops: List<Stop>) {

        val lastUpdate: String = "Last update: " + timeFormat!!.format(Date())
        lastUpdateText!!.setText(lastUpdate)

        if (swipeRefresh != null) {
            swipeRefresh!!.setRefreshing(false)
        }

        // The adapter holds this same list, so it is refilled in place rather than replaced; a new
        // list object would leave the adapter showing old data.
        this.stops!!.clear()
        this.stops!!.addAll(stops)



        var adapter : StopListAdapter? = this.recyclerView!!.getAdapter() as StopListAdapter?

        if(adapter == null) {
            adapter = StopListAdapter(this.stops!!, this.getContext())
            this.recyclerView!!.setAdapter(adapter)
        }

        adapter!!.refresh()

    }

    public fun setPage(page: Int){
        this.page = page
    }

    /**
     * Keeps, in route order, each stop of each route whose id is selected, labelling it with the
     * route's name, code and arrival list. A stop id that appears on two routes is added once per
     * route. The result is posted to the UI thread because this runs from the loader callbacks.
     */
    public fun buildStopList(){

        if(!isReadyToShow()) {
            return
        }


        val resultStops = mutableListOf<Stop>()
        for(route in this.routes!!) {

            var foundStops = route.getStops()!!

            for (stop in foundStops){
                var wanted = selectedStops!![stop.getStopId()]
                if(wanted != null ){
                    stop.setDescription(route.getName())
                    stop.setColor(route.getCode())

                    // Receives null when the arrival map has no entry for this stop id.
                    stop.setRouteIds(this.arrivalTimes!!.get(stop.getStopId()))

                    resultStops.add(stop)

                }

            }

        }

        if(resultStops.size == 0){

            var stop = Stop()
            stop.setName("No stops selected")
            stop.setDescription("")
            stop.setColor("#ffffff")

            stop.setRouteIds(mutableListOf<Int>())
            resultStops.add(stop)

        }


        //reverses the order so the stops on later routes
        //are first
        resultStops.reverse()

        this.getActivity()!!.runOnUiThread(
            {
                showStops(resultStops)
            }
        )

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_my_stops, container, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.fragment_my_recycler_view2)

        recyclerView!!.setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(this.getContext())
        recyclerView!!.setLayoutManager(layoutManager)

        lastUpdateText = view.findViewById<TextView>(R.id.fragment_last_update_text_view2)

        swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.fragment_swipe_refresh_layout2)
        swipeRefresh!!.setOnRefreshListener(this)

        reload()

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?){

        super.onCreate(savedInstanceState)

        this.timeFormat = DateFormat.getTimeInstance()

        dataLoader = TransitApi(this, this.getContext())

        // The one-second ticks do nothing. onFinish fires 10 000 ms after start and calls reload,
        // which starts the timer again, so a refresh comes roughly every ten seconds while
        // resumed.
        refreshTimer = object : CountDownTimer(MyStopsFragment.REFRESH_INTERVAL_MS.toLong(), 1000) {

            override fun onTick(l: Long) {
            }

            override fun onFinish() {
                reload()
            }

        }

        selectedStops = HashMap()

        stops = mutableListOf()

    }

    override fun onRoutesLoaded(routes: List<Route>) {
        this.routes = routes
        buildStopList()
    }

    override fun onArrivalTimesLoaded(arrivalTimes: Map<Int, MutableList<Int>>) {
        this.arrivalTimes = arrivalTimes
        buildStopList()
    }

    override fun onBusLocationsLoaded(busLocations: List<BusLocation>) {

    }


    override fun onRefresh() {
        reload()
    }

    override fun onResume() {
        super.onResume()
        // The selection is read before reload so that the coming fetch uses stops chosen
        // elsewhere.
        loadSelection()
        reload()
    }

    override fun onPause() {
        // Stops the periodic refresh while paused; onResume starts it again through reload.
        refreshTimer!!.cancel()
        super.onPause()
    }

    companion object {

        private val REFRESH_INTERVAL_MS = 10000

        public val ARG_KEY: String = "ARG_PAGE"

        public fun newInstance(page: Int): Fragment {
            val args = Bundle()
            args.putInt(ARG_KEY, page)
            var fragment = MyStopsFragment()
            fragment.setArguments(args)
            fragment.setPage(page)
            return fragment
        }

    }


}
