/*
 * Fetches routes, arrival estimates and vehicle positions over HTTP with OkHttp, parses each body
 * through RouteParser and hands the result to the RouteListener given at construction. Routes are
 * also cached in SharedPreferences as raw JSON together with the day of year. When that day
 * matches today, fetchRoutes answers synchronously on the caller's thread; otherwise it goes to
 * the network. The other two fetches always use the network. Network failures are only logged and
 * parse errors only print a stack trace, so in either case the listener gets no call.
 */
package com.fenmerix.usubus;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class TransitApi {

    private static final String tag = TransitApi.class.getName() + "_TAG";
    /**
     * May be null; then the cache is neither read nor written, and routes always come from the
     * network.
     */
    private final Context context;
    private RouteListener delegate;
    /**
     * Built once per TransitApi and shared by all three fetches.
     */
    private final OkHttpClient client;

    // Cached routes are only used on the same day of the year they were stored.
    private final String loadCachedRoutes() {
        SharedPreferences prefs;
        if (context != null) {
            prefs = context.getSharedPreferences(Config.Companion.getPREFS_NAME(), Context.MODE_PRIVATE);
        } else {
            prefs = null;
        }

        // Returns "" when there is no context, a day mismatch or no stored JSON, and fetchRoutes
        // treats "" as a miss. A missing day defaults to 0, which DAY_OF_YEAR never equals. Only
        // the day number is compared, e.g. JSON stored on day 45 is returned whenever today is day
        // 45, and today being day 46 gives "".
        return prefs != null && prefs.getInt(Config.Companion.getPREFS_ROUTES_DAY(), 0) == this.todayDayOfYear() ? prefs.getString(Config.Companion.getPREFS_ROUTES_JSON(), "") : "";
    }

    private final int todayDayOfYear() {
        // Ranges from 1 to 366 in the device's default time zone.
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    public final void fetchRoutes() {
        // A one-element array lets the anonymous Callback assign to it even though the captured
        // variable itself is final.
        final String[] routesJson = {this.loadCachedRoutes()};
        // Any empty result, whether from a missing or a stale cache, triggers a network request.
        boolean noCachedRoutes = routesJson[0].length() == 0;
        String url;
        if (noCachedRoutes) {
            url = Config.Companion.getBASE_URL() + Config.Companion.getROUTES_PATH();
            Request request = (new Request.Builder()).url(url).build();
            // enqueue returns at once, and the Callback runs later on an OkHttp thread, so
            // listeners must switch threads before touching views.
            this.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TransitApi.tag, "Error getting routes and stops");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    // string() reads the whole body; a missing body becomes the empty string,
                    // which still goes to the parser.
                    String body = responseBody != null ? responseBody.string() : null;
                    if (body == null) {
                        body = "";
                    }

                    try {
                        routesJson[0] = body;
                        // A JSONException from parsing skips the store and the call, so the cache
                        // and the listener only ever receive routes that parsed successfully.
                        List<Route> routes = RouteParser.instance.parseRoutes(body);
                        if (context != null) {
                            // The raw body and today's day are written in one edit; apply() saves
                            // them asynchronously.
                            context.getSharedPreferences(Config.Companion.getPREFS_NAME(), Context.MODE_PRIVATE).edit()
                                    .putString(Config.Companion.getPREFS_ROUTES_JSON(), body)
                                    .putInt(Config.Companion.getPREFS_ROUTES_DAY(), todayDayOfYear())
                                    .apply();
                        }
                        RouteListener listener = TransitApi.getDelegate(TransitApi.this);
                        if (listener != null) {
                            listener.onRoutesLoaded(routes);
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }

                }
            });
        } else {
            try {
                Log.d(tag, "Found routes from shared prefs");
                RouteListener listener = this.delegate;
                if (listener != null) {
                    // Cached path: parsing and the listener call both finish before fetchRoutes
                    // returns.
                    listener.onRoutesLoaded(RouteParser.instance.parseRoutes(routesJson[0]));
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

        }
    }

    /**
     * Sends a new request on every call with no caching, and passes the parsed estimates to
     * onArrivalTimesLoaded.
     */
    public final void fetchStopArrivals() {
        String url = Config.Companion.getBASE_URL() + Config.Companion.getARRIVALS_PATH();
        Request request = (new Request.Builder()).url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TransitApi.tag, "Error getting stop arrivals");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                String body = responseBody != null ? responseBody.string() : null;
                if (body == null) {
                    body = "";
                }

                try {
                    RouteListener listener = TransitApi.getDelegate(TransitApi.this);
                    if (listener != null) {
                        listener.onArrivalTimesLoaded(RouteParser.instance.parseStopEstimates(body));
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

            }
        });
    }

    /**
     * Follows the same flow as fetchStopArrivals, but parses vehicle positions and passes them to
     * onBusLocationsLoaded.
     */
    public final void fetchBusLocations() {
        String url = Config.Companion.getBASE_URL() + Config.Companion.getVEHICLES_PATH();
        Request request = (new Request.Builder()).url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TransitApi.tag, "Error getting stop arrivals");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                String body = responseBody != null ? responseBody.string() : null;
                if (body == null) {
                    body = "";
                }

                try {
                    RouteListener listener = TransitApi.getDelegate(TransitApi.this);
                    if (listener != null) {
                        listener.onBusLocationsLoaded(RouteParser.instance.parseVehiclePositions(body));
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

            }
        });
    }

    public TransitApi(RouteListener delegate, Context context) {
        this.context = context;
        this.delegate = delegate;
        // Only modern TLS and cleartext specs are allowed, so both https and plain http URLs from
        // Config can connect.
        this.client = (new OkHttpClient
                .Builder()).connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT)).build();
    }

    /**
     * Static accessor that the anonymous Callbacks use to read the listener at the moment a
     * response arrives.
     */
    public static final RouteListener getDelegate(TransitApi api) {
        return api.delegate;
    }

    public static final String getTag() {
        return tag;
    }
}
