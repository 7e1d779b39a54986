/*
 * Converts JSON text into the app's Route, Stop and BusLocation objects and into a per-stop map of
 * arrival times in seconds, and also supplies a fixed fallback Location. parseRoutes reads a
 * top-level array and hands each element to parseRoute, which in turn hands each element of that
 * route's "Stops" array to parseStop, so a single call builds the whole route tree.
 * parseStopEstimates and parseVehiclePositions each take their own separate JSON text and share no
 * data with the route parsers. The single shared instance has no mutable fields, since every
 * method works only on locals and its arguments, so the methods can be called in any order and any
 * number of times. Each parser throws JSONException as soon as a required key is missing or holds
 * the wrong type, and in that case returns nothing, not a partly filled result.
 */
package com.fenmerix.usubus;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This singleton takes JSON data and
 * loads it into appropriate data structures
 */
public final class RouteParser {
    /**
     * The one shared instance of this class. It is assigned exactly once, in the static block at
     * the end of the class, when the class is first initialised, and the private constructor
     * prevents any other instance from being made. Because the parser has no per-instance state,
     * every caller can use this same object.
     */
    public static final RouteParser instance;
    /**
     * Fixed text laid out as an array of per-stop estimate entries, each with RouteID,
     * RouteStopID, an empty ScheduledTimes array and a VehicleEstimates array of objects carrying
     * OnRoute, SecondsToStop and VehicleID. That is the key layout parseStopEstimates reads. Being
     * a static final String, it is built once when the class loads and cannot be changed
     * afterwards.
     */
    private static final String sampleEstimatesJson = "[\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":1,\n" +
            "                        \\\"RouteStopID\\\":1,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":300,\n" +
            "                                    \\\"VehicleID\\\":6\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":300,\n" +
            "                                    \\\"VehicleID\\\":13\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":551,\n" +
            "                                    \\\"VehicleID\\\":7\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":1,\n" +
            "                        \\\"RouteStopID\\\":4,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":6,\n" +
            "                                    \\\"VehicleID\\\":7\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":710,\n" +
            "                                    \\\"VehicleID\\\":13\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":710,\n" +
            "                                    \\\"VehicleID\\\":6\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":1,\n" +
            "                        \\\"RouteStopID\\\":5,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":61,\n" +
            "                                    \\\"VehicleID\\\":7\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":765,\n" +
            "                                    \\\"VehicleID\\\":13\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":765,\n" +
            "                                    \\\"VehicleID\\\":6\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":1,\n" +
            "                        \\\"RouteStopID\\\":6,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":101,\n" +
            "                                    \\\"VehicleID\\\":7\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":805,\n" +
            "                                    \\\"VehicleID\\\":13\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":805,\n" +
            "                                    \\\"VehicleID\\\":6\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":1,\n" +
            "                        \\\"RouteStopID\\\":7,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":0,\n" +
            "                                    \\\"VehicleID\\\":6\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":0,\n" +
            "                                    \\\"VehicleID\\\":13\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":251,\n" +
            "                                    \\\"VehicleID\\\":7\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":1,\n" +
            "                        \\\"RouteStopID\\\":53,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":450,\n" +
            "                                    \\\"VehicleID\\\":6\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":450,\n" +
            "                                    \\\"VehicleID\\\":13\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":701,\n" +
            "                                    \\\"VehicleID\\\":7\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":1,\n" +
            "                        \\\"RouteStopID\\\":54,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":590,\n" +
            "                                    \\\"VehicleID\\\":6\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":590,\n" +
            "                                    \\\"VehicleID\\\":13\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":841,\n" +
            "                                    \\\"VehicleID\\\":7\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":2,\n" +
            "                        \\\"RouteStopID\\\":8,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":146,\n" +
            "                                    \\\"VehicleID\\\":15\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":677,\n" +
            "                                    \\\"VehicleID\\\":10\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":735,\n" +
            "                                    \\\"VehicleID\\\":9\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":2,\n" +
            "                        \\\"RouteStopID\\\":9,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":37,\n" +
            "                                    \\\"VehicleID\\\":10\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":95,\n" +
            "                                    \\\"VehicleID\\\":9\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":356,\n" +
            "                                    \\\"VehicleID\\\":15\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":2,\n" +
            "                        \\\"RouteStopID\\\":10,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":117,\n" +
            "                                    \\\"VehicleID\\\":10\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":175,\n" +
            "                                    \\\"VehicleID\\\":9\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":436,\n" +
            "                                    \\\"VehicleID\\\":15\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":2,\n" +
            "                        \\\"RouteStopID\\\":11,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":307,\n" +
            "                                    \\\"VehicleID\\\":10\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":365,\n" +
            "                                    \\\"VehicleID\\\":9\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":626,\n" +
            "                                    \\\"VehicleID\\\":15\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":2,\n" +
            "                        \\\"RouteStopID\\\":12,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":377,\n" +
            "                                    \\\"VehicleID\\\":10\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":435,\n" +
            "                                    \\\"VehicleID\\\":9\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":696,\n" +
            "                                    \\\"VehicleID\\\":15\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":2,\n" +
            "                        \\\"RouteStopID\\\":13,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":467,\n" +
            "                                    \\\"VehicleID\\\":10\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":525,\n" +
            "                                    \\\"VehicleID\\\":9\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":786,\n" +
            "                                    \\\"VehicleID\\\":15\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":2,\n" +
            "                        \\\"RouteStopID\\\":14,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":26,\n" +
            "                                    \\\"VehicleID\\\":15\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":557,\n" +
            "                                    \\\"VehicleID\\\":10\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":615,\n" +
            "                                    \\\"VehicleID\\\":9\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":3,\n" +
            "                        \\\"RouteStopID\\\":16,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":0,\n" +
            "                                    \\\"VehicleID\\\":14\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":3,\n" +
            "                        \\\"RouteStopID\\\":17,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":90,\n" +
            "                                    \\\"VehicleID\\\":14\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":3,\n" +
            "                        \\\"RouteStopID\\\":18,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":320,\n" +
            "                                    \\\"VehicleID\\\":14\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":3,\n" +
            "                        \\\"RouteStopID\\\":19,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":440,\n" +
            "                                    \\\"VehicleID\\\":14\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":3,\n" +
            "                        \\\"RouteStopID\\\":20,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":710,\n" +
            "                                    \\\"VehicleID\\\":14\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":3,\n" +
            "                        \\\"RouteStopID\\\":21,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":800,\n" +
            "                                    \\\"VehicleID\\\":14\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":3,\n" +
            "                        \\\"RouteStopID\\\":22,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":920,\n" +
            "                                    \\\"VehicleID\\\":14\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":3,\n" +
            "                        \\\"RouteStopID\\\":91,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":false,\n" +
            "                                    \\\"SecondsToStop\\\":240,\n" +
            "                                    \\\"VehicleID\\\":14\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":4,\n" +
            "                        \\\"RouteStopID\\\":26,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":78,\n" +
            "                                    \\\"VehicleID\\\":5\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":475,\n" +
            "                                    \\\"VehicleID\\\":8\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":4,\n" +
            "                        \\\"RouteStopID\\\":27,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":10,\n" +
            "                                    \\\"VehicleID\\\":8\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":118,\n" +
            "                                    \\\"VehicleID\\\":5\n" +
            "                     }\n" +
            "                  ]\n" +
            "               },\n" +
            "                     {\n" +
            "                        \\\"RouteID\\\":4,\n" +
            "                        \\\"RouteStopID\\\":28,\n" +
            "                        \\\"ScheduledTimes\\\":[\n\n" +
            "                  ],\n" +
            "                        \\\"VehicleEstimates\\\":[\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":190,\n" +
            "                                    \\\"VehicleID\\\":8\n" +
            "                     },\n" +
            "                                       {\n" +
            "                                    \\\"OnRoute\\\":true,\n" +
            "                                    \\\"SecondsToStop\\\":298,\n" +
            "                                    \\\"VehicleID\\\":5\n" +
            "                     }\n" +
            "                  ]\n" +
            "               }\n" +
            "            ]";
    
    /**
     * Private and empty, so the static instance field is the only way to reach the parser, and
     * construction does no work.
     */
    private RouteParser() {
    }

    /**
     * @return A fixed default location
     */
    public
    Location getDefaultLocation() {
        // A new Location is made on every call, so a caller that changes the returned object does
        // not change what later callers receive.
        Location usu = new Location("");
        // Plain decimal degrees. A positive latitude is north of the equator, and the negative
        // longitude set next is west of the prime meridian.
        usu.setLatitude(41.7451);
        usu.setLongitude(-111.8097);
        // Only latitude and longitude are set. The other fields of the Location keep whatever
        // defaults the Location constructor gives them.
        return usu;
    }

    /**
     * @param jsonRoute A single route entry
     * @return A Route object
     * @throws JSONException if the entry does not contain the required parameters
     */
    public
    Route parseRoute(JSONObject jsonRoute) throws JSONException {
        // Builds one Route from a single array element. The three scalar keys are read first and
        // the nested stops after them, so a bad scalar fails before any stop is parsed.
        Route route = new Route();
        // The route's "Description" text becomes its name. getString throws JSONException if the
        // key is absent, which aborts the whole route.
        route.setName(jsonRoute.getString("Description"));
        // getInt throws if "RouteID" is missing or cannot be turned into an int. The value read
        // here is the same kind of id that parseVehiclePositions stores on each BusLocation.
        route.setRouteId(jsonRoute.getInt("RouteID"));
        // The "MapLineColor" string is stored unchanged as the route's code. No format check is
        // done here, so whatever text the feed sends is passed on as it is.
        route.setCode(jsonRoute.getString("MapLineColor"));
        // "Stops" must be present and must be an array. An empty array is allowed and gives a
        // route with an empty stop list.
        JSONArray jsonStops = jsonRoute.getJSONArray("Stops");
        // A fresh list is made for each route, so routes never share stop lists.
        ArrayList<Stop> stops = new ArrayList<>();
        // Stops are added in array order, so the position of a stop in the list matches its
        // position in the JSON.
        for (int i = 0; i < jsonStops.length(); i++) {
            JSONObject jsonStop = jsonStops.getJSONObject(i);
            // parseStop does the per-stop work. If any stop is malformed, its JSONException
            // propagates out of this method and no Route is returned, even if earlier stops parsed
            // cleanly.
            stops.add(parseStop(jsonStop));
        }
        // The list is handed to the route as it stands. Nothing here sorts stops or removes
        // duplicate stops.
        route.setStops(stops);
        // The returned route has its name, id, code and stops filled in.
        return route;
    }

    /**
     * Parses an entire JSON response of all routes and stops
     *
     * @return A list of Route objects
     * @throws JSONException if any entry is missing required parameters
     */
    public
    List<Route> parseRoutes(String json) throws JSONException {
        // The input text must be a JSON array at the top level. If the text is an object or is
        // malformed, the JSONArray constructor throws JSONException before any route is built.
        JSONArray jsonRoutes = new JSONArray(json);
        // The result keeps the order of the input array. An empty array "[]" gives an empty list
        // rather than an error.
        ArrayList<Route> routes = new ArrayList<>();
        // Each element must itself be a JSON object. getJSONObject throws if an element is a
        // number, string or null.
        for (int i = 0; i < jsonRoutes.length(); i++) {
            JSONObject jsonRoute = jsonRoutes.getJSONObject(i);
            // All the per-route and per-stop work is handed to parseRoute. One bad route therefore
            // fails the whole call, and no partial list is returned.
            routes.add(parseRoute(jsonRoute));
        }
        // Each route in this list already carries its complete stop list from the chained
        // parseRoute and parseStop calls.
        return routes;
    }

    /**
     * @param jsonStop A single stop entry
     * @return A stop object
     * @throws JSONException if the entry does not contain the required parameters
     */
    public
    Stop parseStop(JSONObject jsonStop) throws JSONException {
        // Builds one Stop from an element of a route's "Stops" array. It reads an id, a display
        // name and a coordinate pair, and any missing key aborts with JSONException.
        Stop stop = new Stop();
        // This id is the same key parseStopEstimates uses for its map, so a stop's arrival times
        // are found by looking up its stop id. The name cleanup that follows matches a single
        // digit only and removes every match, not just one at the start. For example, "(3) Main
        // St" becomes "Main St", while "(12) Main St" is left as it is.
        stop.setStopId(jsonStop.getInt("RouteStopID"));
        // Strip a "(n) " number prefix from the stop name
        stop.setName(jsonStop.getString("Line1").replaceAll("\\(\\d\\) ", ""));
        // Each stop gets its own Location object, so changing one stop's position cannot move
        // another stop.
        Location location = new Location("");
        // getDouble accepts a JSON number, or a string that parses as a number. Anything else
        // throws.
        location.setLatitude(jsonStop.getDouble("Latitude"));
        location.setLongitude(jsonStop.getDouble("Longitude"));
        // The Location carries only latitude and longitude. Those two values are all the stop data
        // this method takes from the JSON besides the id and the name.
        stop.setLocation(location);
        return stop;
    }

    /**
     * @return A map from stopId to a sorted list of on-route vehicle ETAs in seconds
     */
    public
    Map<Integer, List<Integer>> parseStopEstimates(String json)
            throws JSONException {
        // Maps each stop id to the ascending arrival times, in seconds, of the vehicles flagged as
        // on route. HashMap gives no ordering of stop ids, so callers should look stops up by key
        // rather than rely on iteration order.
        Map<Integer, List<Integer>> map = new HashMap<>();
        // The estimates text must be a top-level JSON array. Otherwise the constructor throws
        // before the map gets any entry.
        JSONArray jsonStops = new JSONArray(json);
        // Each array element describes one stop. Its other keys, such as RouteID and
        // ScheduledTimes, are not read here.
        for (int i = 0; i < jsonStops.length(); i++) {
            JSONObject jsonStop = jsonStops.getJSONObject(i);
            // If the same stop id appears in more than one element, the later element's list
            // replaces the earlier one when it is put into the map below.
            int stopId = jsonStop.getInt("RouteStopID");
            // "VehicleEstimates" must be present as an array, even if it is empty. An empty array
            // gives that stop an empty list, not a missing entry.
            JSONArray jsonVehicles = jsonStop.getJSONArray("VehicleEstimates");
            // A new list is made for each stop, so no two map values share the same list object.
            List<Integer> vehicleEtas = new ArrayList<>();
            for (int j = 0; j < jsonVehicles.length(); j++) {
                JSONObject jsonVehicle = jsonVehicles.getJSONObject(j);
                // Only vehicles whose "OnRoute" flag is true contribute a time. A missing flag or
                // a non-boolean value throws JSONException, and the element is not just skipped.
                if (jsonVehicle.getBoolean("OnRoute")) {
                    // "SecondsToStop" is read as an int, and only for on-route vehicles. For
                    // example, estimates of (true, 6), (false, 710) and (true, 710) add 6 and 710
                    // and ignore the off-route 710.
                    vehicleEtas.add(jsonVehicle.getInt("SecondsToStop"));
                }
            }
            // The sort is ascending by natural Integer order, so index 0 holds the soonest
            // arrival. Unsorted input of 551 then 300 becomes [300, 551], and equal times both
            // stay in the list.
            Collections.sort(vehicleEtas);
            // Each stop is stored even when no vehicle is on route, in which case its value is an
            // empty list. Callers can therefore tell "no buses coming" apart from "stop not in the
            // feed", where the stop is absent from the map.
            map.put(stopId, vehicleEtas);
        }
        // The map has one key per distinct stop id found in the input.
        return map;
    }

    /**
     * @return A list of BusLocation objects
     */
    public
    List<BusLocation> parseVehiclePositions(String json) throws JSONException {
        // Collects one BusLocation per element of the vehicle-position array, in input order.
        List<BusLocation> busLocations = new ArrayList<>();
        // The text must be a top-level JSON array. An empty array gives an empty list.
        JSONArray jsonBusses = new JSONArray(json);
        for (int i = 0; i < jsonBusses.length(); i++) {
            // Each element must be an object. All six keys read below are required, and any one
            // missing stops the whole call with JSONException.
            JSONObject jsonBus = jsonBusses.getJSONObject(i);

            // A fresh BusLocation is made per element, so entries in the list never alias each
            // other.
            BusLocation busLocation = new BusLocation();
            // This route id lets a vehicle be matched to a Route built by parseRoute, which reads
            // the same "RouteID" key.
            busLocation.setRouteId(jsonBus.getInt("RouteID"));
            // "Heading" is read as an int. If the feed sends a fractional number, getInt converts
            // it to an int.
            busLocation.setHeading(jsonBus.getInt("Heading"));
            // "GroundSpeed" is kept at full precision here.
            busLocation.setGroundSpeed(jsonBus.getDouble("GroundSpeed"));
            // The same "GroundSpeed" key is read again as an int for the speed field. getInt turns
            // a fractional number into an int by dropping the fraction, so 12.7 is stored as 12.7
            // in the line above and as 12 here.
            busLocation.setSpeed(jsonBus.getInt("GroundSpeed"));

            // Each vehicle gets its own Location built from the element's latitude and longitude,
            // using the same construction as parseStop.
            Location location = new Location("");
            location.setLatitude(jsonBus.getDouble("Latitude"));
            location.setLongitude(jsonBus.getDouble("Longitude"));
            // Only latitude and longitude are set on this Location. No bearing or speed is copied
            // into it, since heading and speed are kept on the BusLocation itself.
            busLocation.setLocation(location);

            // Vehicles are appended in input order, and nothing here filters them by route or by
            // speed.
            busLocations.add(busLocation);
        }
        // The returned list has one entry per input element, in the same order.
        return busLocations;
    }

    static {
        // Runs once, when the class is initialised, after the static string above has been
        // assigned. This is the only place the final instance field is set, and it creates the
        // single parser that every caller uses.
        instance = new RouteParser();
    }
}
