// Stand-in for the old Android support library's FragmentActivity (com.android.support, replaced by
// androidx here): Glide 3.8.0 names it in an overload of Glide.with and in an instanceof check, so it
// must exist to compile and run. Nothing in the app creates one.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
