package com.fenmerix.usubus

/*
 * The app's settings: where the bus data service is, and the keys of its saved preferences
 */
class Config {
    companion object {
        /**
         * Name of the SharedPreferences file that StopAdapter writes and the tests fill before
         * starting the app.
         */
        val PREFS_NAME = "com.fenmerix.usubus.PREFS"
        val PREFS_ROUTES_DAY = "routes_day"
        val PREFS_ROUTES_JSON = "routes_json"
        // Comma-separated ids of the stops chosen in the stop picker
        val SELECTED_STOPS = "selected_stops"

        // Read on every request, so the system property usubus.base_url can point the app at a
        // server of its own
        val BASE_URL: String
            get() = System.getProperty("usubus.base_url", "http://localhost:8080/")
        /**
         * These paths have no leading slash. BusService adds one before matching a request's path.
         */
        val ROUTES_PATH = "routes.json"
        val ARRIVALS_PATH = "arrivals.json"
        val VEHICLES_PATH = "vehicles.json"
    }
}
