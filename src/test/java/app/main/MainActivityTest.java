/*
 * Checks MainActivity's URL routing and the PluginUtils callback helpers against a
 * Robolectric-built activity, reading results through Page. JUnit makes a new instance per test,
 * so each test gets a fresh activity from the field initializer.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.plugin.PluginUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startLoadsTheConfiguredPageAndKeepsPluginUrlsFromLoading() {
        // The loaded URL is the initialUrl from the appConfig.json asset.
        assertEquals("file:///android_asset/index.html", shadowOf(Page.webView(main)).getLastLoadedUrl());
        assertFalse(Page.open(main, "https://example.com/next"));
        // An unknown plugin host is still cancelled (true), but no plugin claims it, so no script
        // runs.
        assertTrue(Page.open(main, "plugin://unknown/command?x=1"));
        assertNull(Page.lastScript(main));
    }

    @Test
    public void callbackHelpersRunThePageFunctionThroughTheActivity() throws Exception {
        PluginUtils.sendCallbackWithJson(main, "got", new JSONObject().put("n", 1));
        assertEquals("got({\"n\":1})", Page.lastScript(main));
        PluginUtils.sendErrorCallback(main, "failed", "boom");
        assertEquals("failed({\"success\":false,\"error\":\"boom\"})", Page.lastScript(main));
        PluginUtils.sendSuccessCallback(main, "done");
        assertEquals("done({\"success\":true})", Page.lastScript(main));

        // An empty or null callback name sends nothing: the last script stays the done(...) call
        // from before.
        PluginUtils.sendCallbackWithJson(main, "", new JSONObject());
        PluginUtils.sendErrorCallback(main, null, "boom");
        PluginUtils.sendSuccessCallback(main, "");
        assertEquals("done({\"success\":true})", Page.lastScript(main));
        // A bare Activity gets false from sendCallbackMessage.
        assertFalse(PluginUtils.sendCallbackMessage(Robolectric.buildActivity(Activity.class).get(), "x()"));

        Map<String, String> expected = new HashMap<>();
        expected.put("n", "1");
        expected.put("s", "text");
        // toStringMap turns each value into its string form, so the number 1 becomes "1".
        assertEquals(expected, PluginUtils.toStringMap(new JSONObject("{\"n\":1,\"s\":\"text\"}")));
    }
}
