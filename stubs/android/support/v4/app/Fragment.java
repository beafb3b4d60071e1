/*
 * Stand-in for the old support library's Fragment (com.android.support:support-v4): Glide 3 names it
 * in its with(...) overloads. The app's fragments are androidx ones, so nothing creates this.
 */
package android.support.v4.app;

public class Fragment {
}
