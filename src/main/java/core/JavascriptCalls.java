/*
 * Builds page call strings with the JSON inlined as an object literal: createCallback("got",
 * {"n":1}) gives got({"n":1}).
 */
package core;

import org.json.JSONObject;

public abstract class JavascriptCalls {
    /**
     * A script that calls the page function of that name with the JSON as its one argument.
     */
    public static String createCallback(String function, JSONObject json) {
        return function + "(" + json + ")";
    }
}
