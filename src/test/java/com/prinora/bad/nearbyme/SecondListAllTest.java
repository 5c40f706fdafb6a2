/*
 * Drives SecondListAll end to end under Robolectric. open points the places.host property at a
 * local HTTP endpoint, saves a home location in the LocData preferences and builds the activity
 * with a category position and a range. awaitAnswer then turns the main looper until the progress
 * bar stops being VISIBLE. The endpoint is one of three: the Places server process shared by the
 * whole class, a bare ServerSocket that inspects or scripts the exchange, or a free port with
 * nothing listening. The assertions read the activity's progress bar, none, tryAgain and list
 * views, and the adapter's rows.
 */
package com.prinora.bad.nearbyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/** SecondListAll as Robolectric hosts it, against the Places stand-in stubs/PlacesServer.java. */
@RunWith(RobolectricTestRunner.class)
public class SecondListAllTest {
    /**
     * The same "lat,lng" text is saved wrapped in the preferences, and is expected back as the
     * request's location and as the saddr of the directions link.
     */
    static final String HOME = "12.9716,77.5946";
    /**
     * The first test shows that position 4 requests type=cafe. ZOO is only used where the server's
     * data has nothing in range.
     */
    static final int CAFE = 4, ZOO = 13;
    /**
     * A single server process serves every test in the class; it is started in startStandIn and
     * destroyed in stopStandIn.
     */
    static Process places;
    static int port;

    @BeforeClass
    public static void startStandIn() throws Exception {
        port = freePort();
        places = startPlaces(port);
    }

    @AfterClass
    public static void stopStandIn() {
        places.destroy();
    }

    @Test
    public void requestsTheNearbySearchOfTheSavedLocationRangeAndCategory() throws Exception {
        // This socket accepts the connection but never replies, so the activity stays in its
        // loading state while the request line is inspected.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Range index 1 is expected to appear as radius=10000 in the request.
            SecondListAll activity = open("http://127.0.0.1:" + silent.getLocalPort(), CAFE, 1);
            assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
            // Without this timeout, accept would block forever if no request were sent.
            silent.setSoTimeout(10000);
            try (Socket request = silent.accept()) {
                // Only the first line of the request is compared; the key parameter is expected
                // literally.
                assertEquals("GET /maps/api/place/nearbysearch/json?location=" + HOME
                                + "&radius=10000&type=cafe&key=YOUR_API_KEY HTTP/1.1",
                        new BufferedReader(new InputStreamReader(request.getInputStream())).readLine());
            }
        }
    }

    @Test
    public void listsThePlacesInRangeWithTheirIcon() throws Exception {
        SecondListAll activity = awaitAnswer(open("http://127.0.0.1:" + port, CAFE, 0));
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        ExpandableListAdapter adapter = activity.listView.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        String[] expected = {"Brew Corner", "Bean There", "Filter House"};
        for (int i = 0; i < expected.length; i++) {
            // Passing a null convertView makes the adapter inflate a fresh row for each position.
            View row = adapter.getGroupView(i, false, null, activity.listView);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.groupName)).getText().toString());
            ImageView icon = row.findViewById(R.id.groupIcon);
            // The shadow of the drawable records which resource it was made from, which proves
            // that the adapter's imageRes is the cafe icon.
            assertEquals(R.mipmap.cafe, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void showsNoneWhenNothingIsInRange() throws Exception {
        SecondListAll activity = awaitAnswer(open("http://127.0.0.1:" + port, ZOO, 3));
        assertEquals(View.VISIBLE, activity.none.getVisibility());
        assertNull(activity.listView.getExpandableListAdapter());
    }

    @Test
    public void anErrorOffersTryAgainWhichResendsAndFillsTheList() throws Exception {
        // freePort closes its socket before returning, so nothing listens on this port and the
        // first request fails at connect. The server is started on that same port later, so Try
        // Again reaches it without the host being changed.
        int later = freePort();
        SecondListAll activity = awaitAnswer(open("http://127.0.0.1:" + later, CAFE, 0));
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(View.VISIBLE, activity.tryAgain.getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An error occured"));

        // The server is started only after the error has been shown, so the first request cannot
        // succeed.
        Process lateStandIn = startPlaces(later);
        try {
            // The click is expected to resend at once: the progress bar shows and Try Again hides
            // before any answer has arrived.
            activity.tryAgain.performClick();
            assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
            assertEquals(View.GONE, activity.tryAgain.getVisibility());
            awaitAnswer(activity);
            assertEquals(3, activity.listView.getExpandableListAdapter().getGroupCount());
        } finally {
            lateStandIn.destroy();
        }
    }

    @Test
    public void anAnswerThatIsNotJsonLeavesTheActivityRunning() throws Exception {
        // The reply carries status 200 but an HTML body, so the transport succeeds and only
        // parsing the answer can fail.
        try (ServerSocket server = new ServerSocket(0)) {
            SecondListAll activity = open("http://127.0.0.1:" + server.getLocalPort(), CAFE, 0);
            server.setSoTimeout(10000);
            try (Socket request = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
                // The whole request header is read before answering, up to its empty line, so the
                // client has finished sending.
                while (!in.readLine().isEmpty()) {
                    // reads the request up to its blank line
                }
                String body = "<html>Service Unavailable</html>";
                // Content-Length uses body.length(), which equals the byte count only because the
                // body is ASCII.
                request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: "
                        + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes("US-ASCII"));
            }
            // Even when the answer cannot be parsed, the progress bar must leave VISIBLE and no
            // adapter may be set.
            awaitAnswer(activity);
            assertEquals(View.GONE, activity.progressBar.getVisibility());
            assertNull(activity.listView.getExpandableListAdapter());
        }
    }

    @Test
    public void aPlaceExpandedShowsAddressOpenStatusAndRating() throws Exception {
        SecondListAll activity = awaitAnswer(open("http://127.0.0.1:" + port, CAFE, 0));
        // Each triple is address, open status and rating, in the order of the answer. The texts
        // are compared exactly as the activity produces them.
        String[][] expected = {
                {"12 Church Street", "Open Now", "4.5"},
                {"4 Residency Road", "Closed", "Not Available"},
                {"88 Cunningham Road", "Not Avialable", "3.9"}};
        for (int i = 0; i < expected.length; i++) {
            View details = activity.listView.getExpandableListAdapter().getChildView(i, 0, true, null, activity.listView);
            assertEquals(expected[i][0], ((TextView) details.findViewById(R.id.address)).getText().toString());
            assertEquals(expected[i][1], ((TextView) details.findViewById(R.id.status)).getText().toString());
            assertEquals(expected[i][2], ((TextView) details.findViewById(R.id.rating)).getText().toString());
        }
    }

    @Test
    public void navigateOpensDirectionsToThatRowsPlace() throws Exception {
        SecondListAll activity = awaitAnswer(open("http://127.0.0.1:" + port, CAFE, 0));
        activity.listView.getExpandableListAdapter().getChildView(0, 0, true, null, activity.listView)
                .findViewById(R.id.navigate).performClick();
        // Robolectric records the intent instead of launching Maps, so the intent's action,
        // component and data can be checked.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("com.google.android.apps.maps", started.getComponent().getPackageName());
        assertEquals("com.google.android.maps.MapsActivity", started.getComponent().getClassName());
        // daddr holds the first place's coordinates from the answer, and saddr holds the saved
        // home location.
        assertEquals("http://maps.google.com/maps?f=d&h1=en&saddr=" + HOME + "&daddr=12.975,77.601",
                started.getData().toString());
    }

    /** Saves HOME as the host app does, then starts SecondListAll for that category and range. */
    static SecondListAll open(String placesHost, int position, int range) {
        // This must be set before setup() runs onCreate, which is when the request is sent.
        System.setProperty("places.host", placesHost);
        // commit() writes synchronously, so the values exist before the activity reads them. The
        // first test shows that the "lat/lng: (...)" wrapper is reduced to plain HOME in the
        // request.
        RuntimeEnvironment.getApplication().getSharedPreferences("LocData", 0).edit()
                .putString("latlong", "lat/lng: (" + HOME + ")")
                .putString("address", "MG Road")
                .putString("name", "Home")
                .commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondListAll.class)
                .putExtra("position", position)
                .putExtra("range", range);
        // setup() takes the activity through create, start and resume, so the request is already
        // in flight when this returns.
        return Robolectric.buildActivity(SecondListAll.class, intent).setup().get();
    }

    /** Turns the main looper until Volley has delivered an answer or an error (10 s at most). */
    static SecondListAll awaitAnswer(SecondListAll activity) throws InterruptedException {
        // 200 turns of 50 ms give the 10 s limit. On timeout the activity is returned anyway, so
        // the following assertions report the failure.
        for (int i = 0; i < 200 && activity.progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            // Volley posts its answers to the main looper, and under Robolectric these run only
            // when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    static int freePort() throws Exception {
        // Port 0 asks the system for any free port. The socket is closed on return, so the port is
        // free at that moment but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the stand-in as the README does, and waits until it listens (15 s at most). */
    static Process startPlaces(int port) throws Exception {
        // Runs the single-file source with the same JDK. The relative path requires the tests to
        // run from the project root.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PlacesServer.java", String.valueOf(port)).inheritIO().start();
        // 300 tries of 50 ms give the 15 s limit. The first connection that succeeds shows the
        // server listens, and the probe socket closes at once.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
        // Destroying the process keeps a server that never listened from outliving the test run.
        process.destroy();
        throw new IllegalStateException("the Places stand-in did not start on port " + port);
    }
}
