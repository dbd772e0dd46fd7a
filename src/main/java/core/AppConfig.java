/*
 * Loads the app's settings once per process from the appConfig.json asset and shares them through
 * a lazily built singleton. The constructor reads the whole asset as one UTF-8 string (the "\\A"
 * delimiter matches only at the start) and copies two fields from it.
 */
package core;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, read once from assets/appConfig.json.
 */
public class AppConfig {
    private static AppConfig instance;

    public String initialUrl;
    public boolean foregroundLocationOnly;

    private AppConfig(Context context) {
        try (InputStream in = context.getAssets().open("appConfig.json")) {
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // A missing initialUrl throws JSONException, which is caught and logged, leaving
            // initialUrl null and foregroundLocationOnly false; that instance is still cached.
            initialUrl = json.getString("initialUrl");
            foregroundLocationOnly = json.optBoolean("foregroundLocationOnly");
        } catch (IOException | JSONException e) {
            Log.e("AppConfig", "Cannot read appConfig.json", e);
        }
    }

    /**
     * Synchronized so two first callers cannot both build it; the context is used only on the
     * first call.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }
}
