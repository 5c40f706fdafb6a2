/*
 * Looks up nearby places of one category around a saved location and shows them in an expandable
 * list. onCreate reads a category index and a range index from the launching intent and a
 * coordinate string from the LocData preferences, fills in the Places nearby-search URL once, and
 * calls loadData. loadData sends that URL through Volley. Its success listener copies each
 * result's name, vicinity, rating, open-now state and coordinates into parallel 25-slot arrays and
 * hands them to ExpandableAdapter. Failures reveal a retry button that repeats loadData with the
 * same URL, and navigateMethod pairs the saved coordinates with one row's coordinates to start
 * driving directions.
 */
package com.prinora.bad.nearbyme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State passes between methods only through fields: onCreate sets lat_lon, imageRes and the
 * finished baseUrl, the response listener writes the row arrays, and navigateMethod reads lat_lon
 * and latLng. Nothing resets the row arrays between loadData calls, so a slot keeps its value
 * until a later answer overwrites it.
 */
public class SecondListAll extends AppCompatActivity {
    /**
     * position picks the place category (0 to 13) and range picks the search radius (0 to 3); both
     * fall back to 0 when the intent lacks them. imageRes is the category's mipmap icon and stays
     * 0 when position is outside 0 to 13.
     */
    int position, range, imageRes;
    /**
     * name and address come from preferences and are only logged. radius and type are set by the
     * switch, and lat_lon is the "lat,lng" text used both as the search location and as the
     * directions start.
     */
    String name, address, radius, type, lat_lon;
    ExpandableListView listView;
    TextView none;
    /**
     * Template with three %s slots, filled in order with location, radius and type. The
     * places.host system property can replace the host; otherwise the Google Maps host is used.
     * onCreate overwrites this field with the formatted result, so each later loadData call and
     * retry sees the finished URL.
     */
    String baseUrl = System.getProperty("places.host", "https://maps.googleapis.com") + "/maps/api/place/nearbysearch/json?" +
            "location=%s&radius=%s&type=%s&key=YOUR_API_KEY";
    /**
     * Parallel row arrays indexed by result position, like names and latLng: add holds the
     * vicinity text, ratting the rating or a fallback text, and status the open-now text. Each has
     * 25 slots, one per result index.
     */
    String add[] = new String[25], ratting[] = new String[25], status[] = new String[25];
    Button tryAgain;
    ProgressBar progressBar;
    /**
     * Result names. A non-null slot is what counts as a found row when choosing between setting
     * the adapter and showing the empty message.
     */
    String[] names = new String[25];
    /**
     * The "lat,lng" of each result, by the same row index as names and add; navigateMethod reads
     * the chosen row's.
     */
    String latLng[] = new String[25];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_list_all);
        progressBar = findViewById(R.id.progressBar2);
        // The spinner shows from the start because the request is sent at the end of onCreate, and
        // it is hidden only by one of the two listeners.
        progressBar.setVisibility(View.VISIBLE);
        tryAgain = findViewById(R.id.tryAgain);
        listView = findViewById(R.id.detailList);
        none = findViewById(R.id.none);
        // The empty-result message stays hidden until an answer parses with no named rows.
        none.setVisibility(View.GONE);
        Intent inn = getIntent();
        // With both extras missing, position 0 and range 0 select airports within 5000.
        position = inn.getIntExtra("position", 0);
        range = inn.getIntExtra("range", 0);
        // LocData is only read here, so latlong must already be stored when this activity starts.
        SharedPreferences pref = getSharedPreferences("LocData", MODE_PRIVATE);
        String lat_long = pref.getString("latlong", "");
        // Drops the first ten characters here and, below, the last one, keeping what lies between.
        // If the stored value were "lat/lng: (12.97,77.59)", lat_lon would become "12.97,77.59".
        // The value needs at least eleven characters, or substring throws
        // StringIndexOutOfBoundsException.
        lat_long = lat_long.substring(10);
        address = pref.getString("address", "");
        name = pref.getString("name", "");
        // Logs name and address at error level under the "mad" tag; neither value is used in the
        // request.
        Log.e("mad", name + ":" + address);
        lat_lon = lat_long.substring(0, lat_long.length() - 1);

        // The outer switch maps position to an icon and a Places type string. The inner switch
        // maps range to a radius in metres of (range + 1) × 5000, so range 2 gives "15000". Each
        // valid pair formats baseUrl exactly once. If position is outside 0 to 13 or range outside
        // 0 to 3, baseUrl keeps its %s slots and loadData sends it as it is.
        switch (position) {
            case 0: {
                imageRes = R.mipmap.air;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "airport";
                        // With lat_lon "12.97,77.59", this case yields
                        // location=12.97,77.59&radius=5000&type=airport, followed by the key
                        // parameter.
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "airport";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "airport";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "airport";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 1: {
                imageRes = R.mipmap.park;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "amusement_park";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "amusement_park";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "amusement_park";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "amusement_park";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 2: {
                imageRes = R.mipmap.atm;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "atm";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "atm";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "atm";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "atm";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 3: {
                // Same pattern as the cases above: only the icon and the type string change, while
                // the four radii repeat.
                imageRes = R.mipmap.bank;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "bank";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "bank";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "bank";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "bank";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 4: {
                imageRes = R.mipmap.cafe;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "cafe";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "cafe";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "cafe";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "cafe";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 5: {
                imageRes = R.mipmap.church;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "church";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "church";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "church";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "church";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 6: {
                imageRes = R.mipmap.gym;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "gym";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "gym";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "gym";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "gym";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 7: {
                imageRes = R.mipmap.hosp;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "hospital";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "hospital";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "hospital";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "hospital";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 8: {
                imageRes = R.mipmap.liqaure;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "liquor_store";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "liquor_store";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "liquor_store";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "liquor_store";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 9: {
                imageRes = R.mipmap.movie;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "movie_theater";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "movie_theater";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "movie_theater";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "movie_theater";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 10: {
                // Category 10 searches the restaurant type, with the same four radii as the other
                // categories.
                imageRes = R.mipmap.rest;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "restaurant";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "restaurant";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "restaurant";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "restaurant";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 11: {
                imageRes = R.mipmap.real;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "real_estate_agency";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "real_estate_agency";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "real_estate_agency";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "real_estate_agency";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 12: {
                imageRes = R.mipmap.mall;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "shopping_mall";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "shopping_mall";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "shopping_mall";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "shopping_mall";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            case 13: {
                imageRes = R.mipmap.zoo;
                switch (range) {
                    case 0: {
                        radius = "5000";
                        type = "zoo";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 1: {
                        radius = "10000";
                        type = "zoo";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 2: {
                        radius = "15000";
                        type = "zoo";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    case 3: {
                        radius = "20000";
                        type = "zoo";
                        baseUrl = String.format(baseUrl, lat_lon, radius, type);
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
            // An unknown position leaves imageRes 0, radius and type null, and baseUrl
            // unformatted.
            default:
                break;
        }
        // Called after the switch, so the request carries the formatted URL.
        loadData();
        // The retry button is shown by the error listener and when an answer can't be parsed. It
        // re-sends the same formatted URL and brings the spinner back until the next answer arrives.
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Hidden so it can't be tapped again while this request is pending; a listener
                // shows it again on failure.
                tryAgain.setVisibility(View.GONE);
                loadData();
            }
        });
    }


    /**
     * Sends one GET to baseUrl and fills the list asynchronously. A new RequestQueue is created on
     * every call, including each retry, and stopped once it has delivered the answer or the error.
     * Volley delivers both listeners on the main thread, which is why they touch views directly.
     */
    public void loadData() {
        // newRequestQueue creates and starts a queue with its own worker threads; the listeners
        // stop it after their one delivery. The listeners capture the local queue, so it must stay
        // effectively final.
        RequestQueue queue = Volley.newRequestQueue(this);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stops only this call's queue. Each loadData call builds its own queue,
                        // so a retry's queue is unaffected.
                        queue.stop();
                        progressBar.setVisibility(View.GONE);
                        // Declared outside the try so the log after the catch can tell whether the
                        // body was parsed as an object.
                        JSONObject allData = null;
                        try {
                            allData = new JSONObject(response);
                            // A missing "results" key, or one that is not an array, throws into
                            // the outer catch and shows retry. An empty array skips the loop and
                            // leads to the empty message, provided no slot is still set.
                            JSONArray jsonArray = allData.getJSONArray("results");
                            int jsonSize = jsonArray.length();
                            int i = 0;
                            while (i < jsonSize) {
                                // Builds "lat,lng" in two steps from geometry.location: lat 12.97
                                // and lng 77.59 give "12.97,77.59", the form navigateMethod passes
                                // as daddr.
                                latLng[i] = jsonArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getString("lat");
                                latLng[i] = latLng[i] + "," + jsonArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getString("lng");
                                // name and vicinity are required. A missing one throws out of the
                                // loop to the outer catch, after this row's latLng has already
                                // been written.
                                names[i] = jsonArray.getJSONObject(i).getString("name");
                                add[i] = jsonArray.getJSONObject(i).getString("vicinity");
                                // Rating is optional, and its own catch keeps one missing rating
                                // from ending the whole parse. getDouble returning 4.3 is stored
                                // as "4.3".
                                try {
                                    ratting[i] = jsonArray.getJSONObject(i).getDouble("rating") + "";
                                } catch (JSONException e) {
                                    ratting[i] = "Not Available";
                                    e.printStackTrace();
                                }
                                try {
                                    // getString also accepts a JSON boolean and returns its text.
                                    // Only open_now true maps to Open Now, and any other value
                                    // maps to Closed. A missing opening_hours or open_now falls to
                                    // the catch, which stores the fallback text.
                                    String statusNow = jsonArray.getJSONObject(i).getJSONObject("opening_hours").getString("open_now");
                                    if ("true".equals(statusNow)) {
                                        status[i] = "Open Now";
                                    } else status[i] = "Closed";
                                }catch(JSONException e){
                                    status[i] = "Not Avialable";
                                    e.printStackTrace();
                                }
                                i++;
                            }
                            // Counts non-null names over all 25 slots, not just the first
                            // jsonSize, so a slot still set from an earlier call also counts. With
                            // 3 results and no earlier data, slots 0 to 2 are filled and count is
                            // 3.
                            int count = 0;
                            for (i = 0; i < names.length; i++) {
                                if (names[i] != null) {
                                    count = count + 1;
                                }
                            }
                            if (count > 0) {
                                // The adapter gets the whole 25-slot arrays rather than copies cut
                                // to count, plus the category icon, and this activity is passed
                                // for two of its parameters.
                                listView.setAdapter(new ExpandableAdapter(SecondListAll.this, names, add, status, ratting, imageRes, SecondListAll.this));
                            } else {
                                // With no named rows, only the empty message appears; the retry
                                // button is left as it was.
                                none.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            // A body that is not JSON, or a JSONException in the loop, ends
                            // parsing early. Rows parsed before it stay in the arrays but no
                            // adapter is set; the spinner has already been hidden, and the retry
                            // button is offered instead.
                            tryAgain.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        }
                        // allData.length() is the number of top-level keys in the answer, not the
                        // number of results. allData is still null when the body did not parse as
                        // a JSON object.
                        if (allData != null) Log.e("mad", allData.length() + "");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Mirrors the success path's first steps: stop this queue, hide the spinner, then
                // offer retry.
                queue.stop();
                progressBar.setVisibility(View.GONE);
                tryAgain.setVisibility(View.VISIBLE);
                // The toast adds the VolleyError's string form after a line break and shows for
                // the long duration.
                Toast.makeText(SecondListAll.this, "An error occured\n" + error, Toast.LENGTH_LONG).show();
            }
        });
        // Adding the request starts it, and both listeners run later, so loadData returns before
        // any row is filled.
        queue.add(stringRequest);
    }

    /**
     * Opens driving directions from the saved location (saddr) to the place of row i (daddr).
     */
    public void navigateMethod(int i) {
        // f=d and h1=en are passed through as given; the two %s slots become saddr and daddr.
        String src = "http://maps.google.com/maps?f=d&h1=en&saddr=%s&daddr=%s";
        // i must lie within 0 to 24. A slot that no answer has filled holds null and is formatted
        // as the text null.
        src = String.format(src, lat_lon, latLng[i]);
        Intent navigate = new Intent(Intent.ACTION_VIEW, Uri.parse(src));
        // Setting the class name makes the intent explicit, so it goes to that Maps activity
        // rather than to any handler the system would choose for the URL. If that activity is not
        // present, startActivity throws ActivityNotFoundException.
        navigate.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(navigate);
    }
}
