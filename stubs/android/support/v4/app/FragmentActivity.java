/*
 * Stand-in for the old support library's FragmentActivity (com.android.support:support-v4), which
 * the app itself no longer uses (it moved to androidx). Glide 3 still names this class: in its
 * with(...) overloads (compile time) and in an instanceof check of the context it is given (run
 * time). No activity of the app is one, so Glide takes its plain-Activity path.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
