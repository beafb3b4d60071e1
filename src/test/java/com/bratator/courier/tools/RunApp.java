package com.bratator.courier.tools;

import backend.BackendServer;
import com.bratator.courier.testing.TestBackend;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the app "as a user would", without a test: starts the backend stand-in (stubs/backend) on
 * 127.0.0.1 (port -Dbackend.port, else a free one) and points the app's base-URL settings at it, launches
 * the manifest's launcher activity under Robolectric (or, when the first step is start:CLASS, that
 * registered activity), prints its view tree, then performs the steps given as arguments:
 * <pre>
 *   start:CLASS     start this registered activity (as the first step: instead of the launcher);
 *                   CLASS?key=value&key=value hands it extras (i:N, l:N, b:true: int, long, boolean)
 *   click:ID        click the view with that id name, the app's or android's (in the popup or dialog on
 *                   top, else the activity; of several, the one on screen)
 *   longclick:ID    long-click it
 *   click:ID@N      (and longclick:, any step's ID) the view with that id in row N of the list on screen
 *                   (row N itself when ID names the list)
 *   tap:TEXT        click the shown view showing TEXT (or the clickable view or list row holding it),
 *                   in the popup or dialog on top first
 *   tap:X,Y         touch point X,Y of the top window, in the window coordinates the dump prints
 *   text:ID=S       set the text of an EditText/TextView
 *   type:S          type S over the focused field on top, or the only EditText of the dialog/popup on top
 *   pick:ID=N       select item N of that Spinner, or turn that wheel (NumberPicker) to its item N;
 *                   wheelK: the K-th wheel on top without an id (the month picker's)
 *   code:ID=PHONE   type the code the backend stand-in last printed for PHONE (SMS/verification codes)
 *   drag:ID=DX[,DY] drag a finger DX pixels right and DY down across that view (pull-to-refresh, pages)
 *   scroll:ID       scroll that list (or scroll view) to its end
 *   row:ID=N        click row N of that list (ListView, GridView or RecyclerView)
 *   menu:ID         click that options-menu item
 *   dialog:BUTTON   click positive, negative or neutral on the dialog on top
 *   grant:PERM[,..] grant these permissions (android.permission.CAMERA, ...)
 *   allow, deny     answer the pending runtime permission request
 *   wait:MS         let MS milliseconds pass (timers, animations, network replies)
 *   back            press back (on the dialog on top, else the activity)
 *   dump            print the view tree of the current activity (and the dialog on top, the last toast)
 *   png:FILE        draw the current window into a PNG (needs -Drobolectric.graphicsMode=NATIVE)
 * </pre>
 * After each step, activities it started are followed and dumped, and finished ones closed (their
 * result delivered). The stand-ins' settings are system properties passed with -Dapp.jvmArgs.
 * The work happens in {@link AppSession}, a Robolectric-run JUnit class that no surefire pattern
 * matches; this main() only hands the steps over (a system property: the sandbox has its own class
 * loader, so static fields would not be shared) and runs it with JUnitCore.
 */
public final class RunApp {
    public static void main(String[] args) throws java.io.IOException {
        // before Robolectric creates the application, which builds its clients from the base URLs
        TestBackend.pointAt(BackendServer.start(Integer.getInteger("backend.port", 0)));
        System.setProperty("app.steps", String.join("\n", args));
        Result result = new JUnitCore().run(AppSession.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
