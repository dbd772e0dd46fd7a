/*
 * Boots whichever activity the manifest names as launcher through Robolectric's full
 * create-start-resume sequence and prints the URL its WebView last loaded. It asserts nothing, so
 * it fails only if startup throws.
 */
package app.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher comes from the package manager rather than a class name, so this follows
        // the manifest.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Page.webView expects the activity's first content child to be the WebView.
        System.out.println("Loaded " + shadowOf(Page.webView(activity)).getLastLoadedUrl());
    }
}
