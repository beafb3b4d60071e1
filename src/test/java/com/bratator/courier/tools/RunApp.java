package com.bratator.courier.tools;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the app "as a user would", without a test: launches the manifest's launcher activity under
 * Robolectric, prints its view tree, then performs the steps given as arguments:
 * <pre>
 *   click:ID   click the view with that id name (follows any activity it starts)
 *   text:ID=S  set the text of an EditText/TextView
 *   back       press back (finishes the current activity, returns to the previous)
 *   dump       print the view tree of the current activity
 *   png:FILE   draw the current window into a PNG (needs -Drobolectric.graphicsMode=NATIVE)
 * </pre>
 * The work happens in {@link AppSession}, a Robolectric-run JUnit class that no surefire pattern
 * matches; this main() only hands the steps over (a system property: the sandbox has its own class
 * loader, so static fields would not be shared) and runs it with JUnitCore.
 */
public final class RunApp {
    public static void main(String[] args) {
        System.setProperty("app.steps", String.join("\n", args));
        Result result = new JUnitCore().run(AppSession.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
