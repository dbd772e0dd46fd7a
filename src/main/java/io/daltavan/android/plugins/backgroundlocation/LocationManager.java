/*
 * Runs an Android service that asks the user for location permissions, requests fused location
 * updates, and sends each batch of fixes as JSON to a JavaScript callback in the host activity, to
 * an HTTP endpoint, or to both. Control enters through startLocationService or sendAction. Each
 * sends an intent that onStartCommand dispatches to start, stop, pause or resume. Starting parses
 * a JSON options string into the location request and notification text, then requests
 * permissions, sometimes through explanatory dialogs, and only then calls startTracking. The
 * activity and the two status flags are static, so they are shared by every instance. setActivity
 * must be called before starting.
 */
package io.daltavan.android.plugins.backgroundlocation;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import plugin.DrawableIds;
import plugin.PermissionCallback;
import plugin.PermissionRequests;
import plugin.StringIds;

import core.AppConfig;
import core.JavascriptCalls;
import core.JavascriptRunner;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager extends Service {

    private static final String logTag = LocationManager.class.getName();

    /**
     * Intent actions handled by onStartCommand. The start action is private and sent only by
     * startLocationService; the other three are package-visible so they can be passed to
     * sendAction.
     */
    private static final String ACTION_START_LOCATION_SERVICE =
            "ACTION_START_LOCATION_SERVICE";
    static final String ACTION_STOP_LOCATION_SERVICE =
            "ACTION_STOP_LOCATION_SERVICE";
    static final String ACTION_PAUSE_LOCATION_SERVICE =
            "ACTION_PAUSE_LOCATION_SERVICE";
    static final String ACTION_RESUME_LOCATION_SERVICE =
            "ACTION_RESUME_LOCATION_SERVICE";

    /**
     * Key of the intent extra that carries the JSON options string to startForegroundService.
     */
    private static final String DATA = "data";
    /**
     * Serves as both the id and the user-visible name of the notification channel.
     */
    private static final String LOCATION_CHANNEL = "LOCATION_CHANNEL";

    /**
     * Static so that the instance whose setActivity was called and the instance the system creates
     * to run onStartCommand both see the same activity.
     */
    private static Activity activity;
    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest = LocationRequest.create();
    private String callback;
    private String postUrl;
    private String notificationTitle;
    private String notificationText;
    /**
     * Buffers fixes while tracking is paused. The next callback after resume sends the whole
     * buffer in one JavaScript call.
     */
    private ArrayList<Location> pendingLocations = new ArrayList<>();
    /**
     * False while paused. This only gates delivery to JavaScript; location updates and HTTP
     * posting continue.
     */
    private static boolean isTracking;
    /**
     * Set by startTracking and cleared on stop or on bad options. sendAction drops every action
     * while this is false.
     */
    private static boolean isRunning;
    /**
     * Reset to the base permission message on each start. The permission dialogs append their
     * instructions to it.
     */
    private StringBuilder promptMessage;
    private String[] permissions;

    /**
     * Called by the fused location client with one or more fixes per result, on the looper chosen
     * in startTracking.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) return;

            // An empty callback name disables JavaScript delivery and buffering. For example, two
            // results of one fix each arrive while paused. The next result after resume holds one
            // fix, so a single call carries three locations.
            if (!callback.isEmpty()) {
                pendingLocations.addAll(locationResult.getLocations());

                if (isTracking) {
                    // Returns null when no location converts, and then no call is made.
                    JSONObject json = locationsToJson(pendingLocations);
                    if (json != null && activity != null && activity instanceof JavascriptRunner) {
                        String postJavascript = JavascriptCalls.createCallback(callback, json);
                        ((JavascriptRunner) activity).runJavascript(postJavascript);
                    }

                    // Cleared even when no JavaScript call was made, so a buffered fix is sent at
                    // most once.
                    pendingLocations.clear();
                }
            }

            // Posting ignores the pause flag and the buffer. Each post carries only this result's
            // locations.
            if (!postUrl.isEmpty())
                new LocationPostTask(postUrl, locationResult.getLocations()).execute();
        }
    };

    /**
     * Uploads one batch of locations as a JSON POST on a background thread, so the network call
     * stays off the callback's thread.
     */
    private static class LocationPostTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<Location> locations = new ArrayList<>();
        private String url;

        LocationPostTask(String url, List<Location> locationList) {
            // Copies the list so the upload does not depend on the result object after the
            // callback returns.
            this.locations.addAll(locationList);
            this.url = url;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject json = locationsToJson(locations);
                // Nothing to send when no location converts.
                if (json == null) return null;

                URL url = new URL(this.url);
                final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoOutput(true);

                // The request body is the UTF-8 text of {"locations":[...]} as built by
                // locationsToJson.
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                out.write(json.toString());
                out.close();

                // Reading the response code forces the request to complete. The body is not read; the
                // connection is then released.
                urlConnection.connect();
                urlConnection.getResponseCode();
                urlConnection.disconnect();
            } catch (Exception e) {
                // Any failure, whether a bad URL, a network error or an I/O error, is only logged.
                // The batch is dropped and not retried.
                Log.e(logTag, "Error posting locations", e);
            }
            return null;
        }
    }

    /**
     * Called only on API 26 and later, where notifications need a channel. Creating a channel that
     * already exists with the same id is allowed, so this can run on every start. If the
     * notification manager is missing the service stops itself, but the channel id is still
     * returned.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private synchronized String createNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationChannel notificationChannel =
                new NotificationChannel(LOCATION_CHANNEL, LOCATION_CHANNEL,
                        NotificationManager.IMPORTANCE_DEFAULT);

        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            stopSelf();
        }
        return LOCATION_CHANNEL;
    }

    /**
     * Registers for updates first. Only if that succeeds does it post the foreground notification
     * and mark the service running and tracking.
     */
    private void startTracking() {
        try {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            // A null looper makes the callbacks run on the calling thread's looper.
            locationClient.requestLocationUpdates(this.locationRequest, this.locationCallback, null);
        } catch (SecurityException e) {
            // Missing permission leaves isRunning false and the service not in the foreground.
            return;
        }

        // Tapping the notification opens the stored activity's class. This dereferences activity,
        // so setActivity must have been called.
        Intent notificationIntent = new Intent(this, activity.getClass());
        // FLAG_IMMUTABLE exists only from API 23 on, hence the version check.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                        PendingIntent.FLAG_UPDATE_CURRENT);

        String channel;
        // Below API 26 channels do not exist, and the builder ignores the channel id, so an empty
        // string is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createNotificationChannel();
        } else channel = "";

        Notification notification = new NotificationCompat.Builder(this, channel)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentIntent(pendingIntent)
                .build();

        // The notification id must be non-zero for startForeground. Passing 1 reuses the same
        // notification on every start.
        startForeground(1, notification);
        isRunning = true;
        isTracking = true;
    }

    /**
     * Builds one location object. Time goes from milliseconds to seconds, so 12345 ms becomes
     * 12.345. Accuracies are in meters, speed in meters per second and bearing in degrees.
     */
    private static JSONObject locationToJson(Location location) {
        try {
            JSONObject json = new JSONObject();
            json.put("timestamp", location.getTime() / 1000.0);
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("altitude", location.getAltitude());
            json.put("horizontalAccuracy", location.getAccuracy());
            json.put("speed", location.getSpeed());
            json.put("bearing", location.getBearing());

            // The check is strict, so the three accuracy fields are added only on API 27 and
            // later.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                json.put("verticalAccuracy", location.getVerticalAccuracyMeters());
                json.put("speedAccuracy", location.getSpeedAccuracyMetersPerSecond());
                json.put("bearingAccuracy", location.getBearingAccuracyDegrees());
            }

            return json;
        } catch (Exception ex) {
            // Any JSON error turns the whole location into null.
            return null;
        }
    }

    /**
     * Wraps the converted locations as {"locations":[...]}. The result is null when the array ends
     * up empty, and callers then skip sending.
     */
    private static JSONObject locationsToJson(ArrayList<Location> locations) {
        try {
            JSONArray jsonLocations = new JSONArray();
            for (Location location : locations) {
                JSONObject jsonLocation = locationToJson(location);
                if (location != null) jsonLocations.put(jsonLocation);
            }

            if (jsonLocations.length() == 0) return null;
            JSONObject json = new JSONObject();
            json.put("locations", jsonLocations);
            return json;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Only flips the flag. Updates keep arriving and are buffered by the callback.
     */
    private void pauseTracking() {
        isTracking = false;
    }

    /**
     * Sends {"error":"permission-denied"} to the same JavaScript callback used for locations. It
     * does nothing when the activity is missing or cannot run JavaScript.
     */
    private void reportPermissionDenied() {
        if (activity == null) return;
        try {
            if (activity instanceof JavascriptRunner) {
                JSONObject json = new JSONObject();
                json.put("error", "permission-denied");
                String postJavascript = JavascriptCalls.createCallback(callback, json);
                ((JavascriptRunner) activity).runJavascript(postJavascript);
            }
        } catch (JSONException e) {
            Log.e(logTag, "Webshell JSON Exception. Caused by:- " + e.getMessage());
        }
    }

    private void resumeTracking() {
        isTracking = true;
    }

    /**
     * Parses the options, chooses which permissions to request, and continues in the permission
     * callback. Tracking starts only from there.
     */
    private void startForegroundService(String data) {
        if (activity == null) return;
        // When the app is configured for foreground-only location, background permission is
        // neither requested nor checked.
        boolean foregroundOnly = AppConfig.getInstance(activity).foregroundLocationOnly;
        try {
            JSONObject json = new JSONObject(data);

            // A missing key yields an empty string, which disables the matching delivery path in
            // the callback.
            callback = json.optString("callback");
            postUrl = json.optString("postUrl");

            // Intervals are in milliseconds and default to one second each.
            locationRequest.setInterval(json.optInt("androidInterval", 1000));
            locationRequest.setFastestInterval(json.optInt("androidFastestInterval", 1000));
            // An unrecognised priority string leaves the request's current priority unchanged.
            String priority = json.optString("androidPriority", "highAccuracy");
            if (priority.equalsIgnoreCase("highAccuracy"))
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            else if (priority.equalsIgnoreCase("balanced"))
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            else if (priority.equalsIgnoreCase("lowPower"))
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            else if (priority.equalsIgnoreCase("noPower"))
                locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
            // Minimum movement in meters between updates. The default 0 filters nothing.
            locationRequest.setSmallestDisplacement((float) json.optDouble("androidSmallestDisplacement", 0));

            notificationTitle = json.optString("androidNotificationTitle",
                    getResources().getString(StringIds.notificationTitle));
            notificationText = json.optString("androidNotificationText", "Tap to return to app");
        } catch (Exception e) {
            // Malformed options abort the start before any permission request, and the service is
            // marked not running.
            Log.e(logTag, "startForegroundService: exception - " + e.getMessage());
            isRunning = false;
            return;
        }

        // Background permission joins the first request only on API 29 and on API 31 and later,
        // and only when not foreground-only. Below API 29 and on API 30, just fine and coarse
        // location are requested.
        if (foregroundOnly || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
        } else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    "android.permission.ACCESS_BACKGROUND_LOCATION"};
        }

        // Base prompt text. The dialogs below append option-specific instructions to it.
        int message = foregroundOnly ? StringIds.locationPermissionMessage : StringIds.backgroundPermissionMessage;
        promptMessage = new StringBuilder();
        promptMessage.append(getResources().getString(message));

        PermissionRequests.request(activity, permissions, new PermissionCallback() {
            @Override
            public void onResult(String[] grantedPermissions, int[] results) {
                if (activity == null) return;

                // Fewer than two results is treated like a grant and goes on to the checks below.
                // Otherwise both fine and coarse location must be granted. The background entry,
                // if any, is not read here.
                if (results.length < 2 ||
                        (results[0] == PackageManager.PERMISSION_GRANTED && results[1] == PackageManager.PERMISSION_GRANTED)) {

                    // API 29 and later, where background location is a separate permission.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

                        // Without a rationale to show, a missing background grant sends the user
                        // to the settings dialog. Otherwise tracking starts at once.
                        if (foregroundOnly || !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            // Background access still missing: send the user to the app settings
                            if (!foregroundOnly && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                showSettingsDialog();
                                return;
                            }

                            startTracking();
                            return;
                        }

                        // When a rationale should be shown, this dialog explains the option to
                        // pick. Its OK button then requests background location on its own.
                        String startText = foregroundOnly ? " Please choose '" : " Please select '";
                        String endText = foregroundOnly ? "' to enable location access." : "' to enable background location access.";
                        String title = foregroundOnly ? "Location Access" : "Background Location Access";

                        promptMessage.append(startText);
                        // The platform's label for the background option exists only on API 30 and
                        // later. Older versions use a bundled string.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            promptMessage.append(activity.getPackageManager().
                                    getBackgroundPermissionOptionLabel().toString());
                        } else {
                            promptMessage.append(getResources().getString(StringIds.backgroundOptionLabel));
                        }
                        promptMessage.append(endText);

                        new AlertDialog.Builder(activity)
                                .setTitle(title)
                                .setMessage(promptMessage.toString())
                                .setPositiveButton(StringIds.okButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        String permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                                        // The follow-up request is made only when the activity can
                                        // run JavaScript. Otherwise OK just closes the dialog.
                                        if (activity instanceof JavascriptRunner)
                                            PermissionRequests.request(activity, new String[]{permission}, new PermissionCallback() {
                                                @Override
                                                public void onResult(String[] grantedPermissions, int[] results) {
                                                    // An empty or denied result reports denial instead
                                                    // of starting.
                                                    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                                                        startTracking();
                                                    } else reportPermissionDenied();
                                                }
                                            });
                                    }
                                })
                                .setNegativeButton(StringIds.cancelButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        reportPermissionDenied();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        reportPermissionDenied();
                                    }
                                })
                                .show();
                        return;
                    }

                    // API 28 and below with fine and coarse granted: no background step exists, so
                    // tracking starts directly.
                    startTracking();
                    return;
                }

                // On denial, if a rationale can still be shown, only the denial is reported. If
                // not, the settings dialog is offered. Below API 23 permissions are granted at
                // install, so this is just reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        reportPermissionDenied();
                    } else {
                        showSettingsDialog();
                    }
                } else {
                    reportPermissionDenied();
                }
            }
        });
    }

    /**
     * Appends settings instructions to promptMessage, then offers to open this app's details page
     * in system settings. Tracking is not started from here, so the start must be requested again
     * after the user changes the permission. Cancelling reports denial.
     */
    private void showSettingsDialog() {
        if (activity == null) return;
        boolean foregroundOnly = AppConfig.getInstance(activity).foregroundLocationOnly;
        String startText = " Please go to Permissions -> Location and select '";
        String endText = foregroundOnly ? "' to enable location access." : "' to enable background location access.";
        String title = foregroundOnly ? "Location Access" : "Background Location Access";

        // Assumes startForegroundService has already set up promptMessage.
        promptMessage.append(startText);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            promptMessage.append(activity.getPackageManager().getBackgroundPermissionOptionLabel().toString());
        } else {
            promptMessage.append(getResources().getString(StringIds.backgroundOptionLabel));
        }
        promptMessage.append(endText);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(promptMessage.toString())
                .setPositiveButton(StringIds.okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(StringIds.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportPermissionDenied();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        reportPermissionDenied();
                    }
                })
                .show();
    }

    /**
     * Stops updates, removes the notification and ends the service.
     */
    private void stopForegroundService() {
        isRunning = false;
        try {
            // locationClient is null if tracking never started. The caught exception is logged so
            // the service still stops.
            locationClient.removeLocationUpdates(locationCallback);
        } catch (NullPointerException ex) {
            Log.w(logTag, "stopForegroundService: ", ex);
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Uses the static running flag. Actions sent before tracking has started, such as a stop while
     * permissions are pending, are dropped.
     */
    public void sendAction(Context context, String action) {
        if (!isRunning) return;

        Intent intent = new Intent(context, LocationManager.class);
        intent.setAction(action);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "Location service onCreate().");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default return value from super lets the system restart the service with a null
        // intent, which is ignored here. Unknown actions fall through the switch.
        if (intent != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_START_LOCATION_SERVICE:
                    startForegroundService(intent.getStringExtra(DATA));
                    break;

                case ACTION_STOP_LOCATION_SERVICE:
                    stopForegroundService();
                    break;

                case ACTION_PAUSE_LOCATION_SERVICE:
                    pauseTracking();
                    break;

                case ACTION_RESUME_LOCATION_SERVICE:
                    resumeTracking();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the static field through an instance method, so any instance can set the activity for
     * all of them.
     */
    public void setActivity(Activity activity) {
        LocationManager.activity = activity;
    }

    /**
     * Starts the service as a plain started service. It moves itself to the foreground later, in
     * startTracking, once permissions are granted.
     */
    public void startLocationService(Context context, String data) {
        Intent intent = new Intent(context, LocationManager.class);
        intent.setAction(ACTION_START_LOCATION_SERVICE);
        intent.putExtra(DATA, data);
        context.startService(intent);
    }

}
