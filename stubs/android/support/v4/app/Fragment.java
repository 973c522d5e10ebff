// Stand-in for the old Android support library's Fragment (com.android.support, replaced by androidx
// here): Glide 3.8.0 names it in an overload of Glide.with. Nothing in the app creates one.
package android.support.v4.app;

public class Fragment {
}
