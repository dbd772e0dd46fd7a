/*
 * Exercises the background location flow through MainActivity. A start URL makes the plugin start
 * a LocationManager service, which the test builds from the recorded intent and which asks for
 * permissions through the activity. The test answers that request as the system screen would.
 * Locations are injected through the shadow platform location manager and read back from the last
 * tracked(...) script, while a local HttpServer receives any post. The helpers keep the order the
 * flow needs: open the URL, run the service, answer the permissions, then move.
 */
package io.daltavan.android.plugins.backgroundlocation;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import app.main.MainActivity;
import app.main.Page;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    /**
     * The page call expected when location is refused and the callback is named tracked.
     */
    private static final String ERROR = "tracked({\"error\":\"permission-denied\"})";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Simulated clock in milliseconds; each move adds 10 seconds, so every fix is newer than the
     * last.
     */
    private long time;

    /**
     * Opens the page's start URL, runs the service the plugin started and answers its permission
     * request with the results given.
     */
    private LocationManager start(String query, int... results) {
        // The callback name heads the query, and callers append further parameters after it, as in
        // tracked&androidPriority=balanced.
        Page.open(main, "plugin://backgroundLocation/start?callback=" + query);
        // Robolectric records a started service without running it, so it is created here and
        // given start id 1.
        LocationManager service = Robolectric.buildService(LocationManager.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // The service has asked for permissions by now, and answerPermissions answers main's
        // latest request.
        answerPermissions(results);
        return service;
    }

    /**
     * Answers the activity's permission request as the system's permission screen does.
     */
    private void answerPermissions(int... results) {
        // Mimics the system permission screen's result: the names and grant ints under
        // PackageManager's EXTRA_REQUEST_PERMISSIONS keys, in the same order.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivered as the result of the intent that requestPermissions started, it reaches
        // onRequestPermissionsResult, which MainActivity routes to PermissionRequests.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    /**
     * Opens a pause, resume or stop URL and hands the service the action the plugin sent.
     */
    private void send(LocationManager service, String command) {
        Page.open(main, "plugin://backgroundLocation/" + command);
        // Start id 2 follows the first start's id 1; the intent is the action the plugin just
        // sent.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    private void move(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        // Wall time and elapsed-realtime nanos advance together: after two moves they are 20000 ms
        // and 20000000000 ns.
        location.setTime(time += 10000);
        location.setElapsedRealtimeNanos(time * 1000000);
        // Named in full because LocationManager in this package is the plugin's service, not the
        // platform class.
        android.location.LocationManager platform = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).simulateLocation(location);
        // Idling the main looper runs what the location delivery posted there, including the page
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject lastLocations() throws Exception {
        String script = Page.lastScript(main);
        assertTrue(script, script.startsWith("tracked("));
        // Strips the tracked( prefix and the closing parenthesis to parse the argument; the
        // assertion message shows the script when another function ran.
        return new JSONObject(script.substring("tracked(".length(), script.length() - 1));
    }

    private static void click(int button) {
        // Presses a button on the most recently shown AlertDialog, then runs the work it posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheNotificationAndSendsLocationsToThePageAndThePostUrl() throws Exception {
        // The post arrives on the server's thread, so the latch and the one-slot array carry it
        // back to the test thread.
        CountDownLatch posted = new CountDownLatch(1);
        String[] body = new String[1];
        // Port 0 takes a free port, which is read back to build the postUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            body[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            posted.countDown();
        });
        server.start();
        try {
            // The permissions are granted on the app and also answered as granted, so the
            // service's checks and the request result agree.
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
            // The postUrl stays unencoded; ':' and '/' are legal in a query, so it parses as one
            // value.
            LocationManager service = start("tracked&androidNotificationTitle=Tracking&postUrl=http://127.0.0.1:"
                    + server.getAddress().getPort() + "/", PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED);
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TITLE));
            // Tapping the notification reopens MainActivity.
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

            move(android.location.LocationManager.GPS_PROVIDER, 52.5);
            JSONObject sent = lastLocations();
            assertEquals(52.5, sent.getJSONArray("locations").getJSONObject(0).getDouble("latitude"), 0);
            assertTrue(posted.await(10, TimeUnit.SECONDS));
            // Both sides are parsed and printed again, so the post must carry the same JSON the
            // page received.
            assertEquals(sent.toString(), new JSONObject(body[0]).toString());
        } finally {
            // Stopping with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void pauseHoldsLocationsResumeDeliversThemAndStopEndsTheService() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        LocationManager service = start("tracked&androidPriority=balanced", PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED);
        send(service, "pause");
        move(android.location.LocationManager.NETWORK_PROVIDER, 1);
        // While paused, the fix at latitude 1 reaches no page call.
        assertNull(Page.lastScript(main));

        send(service, "resume");
        move(android.location.LocationManager.NETWORK_PROVIDER, 2);
        // After resume, the held fix is delivered with the new one, two locations in one call.
        assertEquals(2, lastLocations().getJSONArray("locations").length());

        send(service, "stop");
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After stop, a later fix must leave the last script unchanged.
        String last = Page.lastScript(main);
        move(android.location.LocationManager.NETWORK_PROVIDER, 3);
        assertEquals(last, Page.lastScript(main));
    }

    @Test
    public void deniedLocationReportsTheErrorWithARationaleAndOpensTheSettingsDialogWithout() {
        // With a rationale available for fine location, a denial goes straight to the error
        // callback and shows no dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        start("tracked", PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED);
        assertEquals(ERROR, Page.lastScript(main));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without a rationale the service shows the settings dialog instead; its negative button
        // reports the same error under the new callback name, refused.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        start("refused", PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("refused({\"error\":\"permission-denied\"})", Page.lastScript(main));
    }

    @Test
    public void missingBackgroundAccessOpensTheSettingsDialogWhoseOkOpensTheAppDetails() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Foreground access is granted but background access is denied, so the dialog's OK opens
        // this app's details page in system settings.
        start("tracked", PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED);
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }

    @Test
    public void rationaleDialogAsksForBackgroundAccessAgain() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // A rationale for background access makes the dialog's OK ask for that one permission
        // again instead of opening settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, true);
        LocationManager service = start("tracked", PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED);
        click(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        // Granting it then lets the service move to the foreground, shown by its notification.
        answerPermissions(PERMISSION_GRANTED);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
