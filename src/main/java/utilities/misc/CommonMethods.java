package utilities.misc;

import activities.ActivityMain;
import activities.abstracts.AbstractActivity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.app.BaseApp;

/**
 * Helpers shared by the whole app: theme look-ups, snackbars and dialog titles in the app's font,
 * the app's storage folders, and small device checks.
 */
public class CommonMethods {
    /** Local copy path of a picked or taken photo -> the Uri it came from. */
    public static final HashMap<String, Uri> photoListUris = new HashMap<>();
    /** When true, list rows read photo paths from ActivityMain.photoCache first. */
    public static boolean isPhotoCached = false;

    private static final String PHOTOS = "photos";

    /** Shows the snackbar with its texts in the app's font. */
    public static void applyFontToSnackbar(Context context, Snackbar snackbar) {
        View view = snackbar.getView();
        TextView text = view.findViewById(R.id.snackbar_text);
        TextView action = view.findViewById(R.id.snackbar_action);
        if (text != null) text.setTypeface(getTypeface(context, R.attr.typeface_normal));
        if (action != null) action.setTypeface(getTypeface(context, R.attr.typeface_semibold));
        snackbar.show();
    }

    /** Adds an "undo" action (isUndo) or a "settings" action to the snackbar and shows it. */
    public static void applyFontToSnackbarAddAction(Context context, Snackbar snackbar, View.OnClickListener action, boolean isUndo) {
        snackbar.setAction(isUndo ? R.string.undo : R.string.settings_title, action);
        snackbar.setActionTextColor(getColor(context, R.attr.colorAccent));
        applyFontToSnackbar(context, snackbar);
    }

    /**
     * The attribute read from the context's theme. A context without the app's theme (such as the
     * application) falls back to the theme of the last themed activity, BaseApp.userTheme.
     */
    private static TypedArray attribute(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        Context app = context.getApplicationContext();
        if (!a.hasValue(0) && app instanceof BaseApp && ((BaseApp) app).userTheme != null) {
            a.recycle();
            a = ((BaseApp) app).userTheme.obtainStyledAttributes(new int[]{attr});
        }
        return a;
    }

    public static int getColor(Context context, int attr) {
        TypedArray a = attribute(context, attr);
        int color = a.getColor(0, Color.TRANSPARENT);
        a.recycle();
        return color;
    }

    /** The colour that the attribute has in the given style, e.g. R.style.DarkMode. */
    public static int getThemeColor(Context context, int styleRes, int attr) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{attr});
        int color = a.getColor(0, Color.TRANSPARENT);
        a.recycle();
        return color;
    }

    public static float getFloat(Context context, int attr) {
        TypedArray a = attribute(context, attr);
        float value = a.getFloat(0, 1f);
        a.recycle();
        return value;
    }

    /** The font whose family name the theme attribute (R.attr.typeface_*) holds. */
    public static Typeface getTypeface(Context context, int attr) {
        TypedArray a = attribute(context, attr);
        String family = a.getString(0);
        a.recycle();
        return createTypeface(family, attr);
    }

    /** The font that the attribute names in the given font style, for previews. */
    public static Typeface getTypeface(Context context, int attr, int themeStyleRes) {
        TypedArray a = context.obtainStyledAttributes(themeStyleRes, new int[]{attr});
        String family = a.getString(0);
        a.recycle();
        return createTypeface(family, attr);
    }

    private static Typeface createTypeface(String family, int attr) {
        int style = attr == R.attr.typeface_bold ? Typeface.BOLD : Typeface.NORMAL;
        return family == null ? Typeface.defaultFromStyle(style) : Typeface.create(family, style);
    }

    /** A title view for AlertDialog.setCustomTitle, in the app's font and colours. */
    public static TextView createDialogTitle(Context context, String title) {
        TextView view = new TextView(context);
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding / 3);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        view.setTypeface(getTypeface(context, R.attr.typeface_semibold));
        view.setTextColor(getColor(context, R.attr.primary_text_color));
        view.setText(title);
        return view;
    }

    /** As createDialogTitle, with a smaller subtitle line in the secondary text colour. */
    public static TextView createDialogTitleSubtitle(Context context, String title, String subtitle) {
        TextView view = createDialogTitle(context, title);
        SpannableStringBuilder text = new SpannableStringBuilder(title).append('\n');
        int start = text.length();
        text.append(subtitle);
        text.setSpan(new RelativeSizeSpan(0.7f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(getColor(context, R.attr.secondary_text_color)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
        return view;
    }

    /** Below Lollipop, tints the button's background with colorPrimary. */
    public static void legacyButton(View button, Context context) {
        legacyTint(button, context, R.attr.colorPrimary);
    }

    /** Below Lollipop, tints the button's background with colorAccent. */
    public static void legacyButtonAccent(View button, Context context) {
        legacyTint(button, context, R.attr.colorAccent);
    }

    private static void legacyTint(View button, Context context, int attr) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            android.graphics.drawable.Drawable tinted = DrawableCompat.wrap(button.getBackground());
            DrawableCompat.setTint(tinted, getColor(context, attr));
            button.setBackgroundDrawable(tinted);
        }
    }

    /** Makes the app's storage folders. */
    public static void createDirectory(Context context) {
        for (String dir : new String[]{getDataDir(context, true), getLegacyDir(context, true),
                getCacheDir(context), getPhotoDir(context), getFirstPhotoDir(context)}) {
            // noinspection ResultOfMethodCallIgnored
            new File(dir).mkdirs();
        }
    }

    public static String getCacheDir(Context context) {
        return context.getCacheDir().getPath();
    }

    /** Where backup copies of the database go. asDirectory false ends the path with a separator. */
    public static String getDataDir(Context context, boolean asDirectory) {
        return path(new File(context.getFilesDir(), "data"), asDirectory);
    }

    /** The app's own external folder (internal when none), for exports and older photo paths. */
    public static String getLegacyDir(Context context, boolean asDirectory) {
        File dir = context.getExternalFilesDir(null);
        return path(dir != null ? dir : context.getFilesDir(), asDirectory);
    }

    private static String path(File dir, boolean asDirectory) {
        return asDirectory ? dir.getPath() : dir.getPath() + File.separator;
    }

    /** The photo folder on the first storage volume. */
    public static String getFirstPhotoDir(Context context) {
        return photoDir(context, 0);
    }

    /** The photo folder on the volume chosen in the photo dialog ("external_storage"). */
    public static String getPhotoDir(Context context) {
        return photoDir(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("external_storage", 0));
    }

    /** Volumes come from getExternalFilesDirs. A missing one (and choice 4) is internal storage. */
    private static String photoDir(Context context, int volume) {
        File[] volumes = ContextCompat.getExternalFilesDirs(context, null);
        File base = volume < volumes.length && volumes[volume] != null ? volumes[volume] : context.getFilesDir();
        File dir = new File(base, PHOTOS);
        // Callers create files in it at once (DialogPhotoSelector.createImageFile), so it must exist.
        // noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir.getPath();
    }

    /** Writes the bitmap as a PNG into the photo folder and returns its path, or null. */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) return null;
        try {
            createDirectory(context);
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = File.createTempFile("PNG_" + stamp + "_", ".png", new File(getPhotoDir(context)));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the entry's photos (ActivityMain.getPhotoList()) and returns their stored paths:
     * "$$$" + absolute path. Picked copies in the cache folder are moved to the photo folder first.
     */
    public static List<String> saveImages(Context context) {
        List<String> paths = new ArrayList<>();
        File cache = new File(getCacheDir(context));
        createDirectory(context);
        for (String photo : ActivityMain.getPhotoList()) {
            if (photo == null || !new File(photo).exists()) continue;
            File file = new File(photo);
            if (cache.equals(file.getParentFile())) {
                File kept = new File(getPhotoDir(context), file.getName());
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(kept)) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
                    file = kept;
                } catch (Exception e) {
                    e.printStackTrace();
                    file = new File(photo);
                    // noinspection ResultOfMethodCallIgnored
                    kept.delete();
                }
            }
            paths.add("$$$" + file.getPath());
        }
        return paths;
    }

    /** The trimmed text, or null (with an error on the field) when it is empty. */
    public static String validateText(Context context, EditText field) {
        String text = field.getText().toString().trim();
        field.setError(text.isEmpty() ? context.getString(R.string.req_field) : null);
        return text.isEmpty() ? null : text;
    }

    public static String validateText(Context context, TextInputLayout field) {
        if (field == null || field.getEditText() == null) return null;
        String text = field.getEditText().getText().toString().trim();
        field.setError(text.isEmpty() ? context.getString(R.string.req_field) : null);
        return text.isEmpty() ? null : text;
    }

    /** A map marker: the layout over a round badge, with the form's icon when formFile is given. */
    public static Bitmap getMarkerBitmap(String formFile, Context context, View markerLayout) {
        Bitmap icon = null;
        if (formFile != null) {
            try (InputStream in = context.getAssets().open("icons/" + formFile + "/icon/drawable-xhdpi/icon.png")) {
                icon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return drawMarker(context, markerLayout, formFile == null ? R.attr.colorAccent : R.attr.colorPrimary, icon, null);
    }

    /** A numbered map marker, e.g. for an entry's segments. */
    public static Bitmap getMarkerBitmap(Context context, View markerLayout, int number) {
        return drawMarker(context, markerLayout, R.attr.colorPrimary, null, String.valueOf(number));
    }

    private static Bitmap drawMarker(Context context, View layout, int colorAttr, Bitmap icon, String label) {
        int min = Math.round(36 * context.getResources().getDisplayMetrics().density);
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = Math.max(layout.getMeasuredWidth(), min), height = Math.max(layout.getMeasuredHeight(), min);
        layout.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getColor(context, colorAttr));
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        layout.draw(canvas);
        if (icon != null) {
            int inset = Math.min(width, height) / 5;
            canvas.drawBitmap(icon, null, new Rect(inset, inset, width - inset, height - inset), null);
        }
        if (label != null) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(height / 2f);
            paint.setTypeface(getTypeface(context, R.attr.typeface_bold));
            canvas.drawText(label, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return bitmap;
    }

    /** The kiosk gradient modes 0-8 as in DialogGradient; 8 is drawn radial by the callers. */
    public static GradientDrawable.Orientation getGradientMode(int mode) {
        switch (mode) {
            case 1: case 8: return GradientDrawable.Orientation.BOTTOM_TOP;
            case 2: return GradientDrawable.Orientation.LEFT_RIGHT;
            case 3: return GradientDrawable.Orientation.RIGHT_LEFT;
            case 4: return GradientDrawable.Orientation.TL_BR;
            case 5: return GradientDrawable.Orientation.TR_BL;
            case 6: return GradientDrawable.Orientation.BL_TR;
            case 7: return GradientDrawable.Orientation.BR_TL;
            default: return GradientDrawable.Orientation.TOP_BOTTOM;
        }
    }

    /** Whether the GPS provider is on. */
    public static boolean checkGPS(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** 8 PM, the default reminder and upload time, in the app locale's short time format. */
    public static String get8PMText() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        return DateFormat.getTimeInstance(DateFormat.SHORT, AbstractActivity.locale).format(calendar.getTime());
    }
}
