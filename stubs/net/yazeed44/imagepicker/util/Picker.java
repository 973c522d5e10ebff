// Stand-in for the image picker's Picker (library not served here): there is no gallery screen,
// so starting it picks the image files, in name order and up to the limit, from the folder named
// by the system property imagepicker.input, or else from the device's Pictures folder, and hands
// them to the PickListener on the main thread (onCancel when there are none).
package net.yazeed44.imagepicker.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import net.yazeed44.imagepicker.model.ImageEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Picker {

    public enum PickMode { SINGLE_IMAGE, MULTIPLE_IMAGES }

    public interface PickListener {

        void onPickedSuccessfully(ArrayList<ImageEntry> images);

        void onCancel();
    }

    private final PickListener listener;
    private final int limit;

    private Picker(Builder builder) {
        listener = builder.listener;
        limit = builder.pickMode == PickMode.SINGLE_IMAGE ? 1 : builder.limit;
    }

    public void startActivity() {
        String input = System.getProperty("imagepicker.input");
        File folder = input != null ? new File(input)
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File[] files = folder.listFiles(f -> f.isFile()
                && f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|webp|bmp)"));
        ArrayList<ImageEntry> images = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (int i = 0; i < files.length && i < limit; i++) {
                images.add(new ImageEntry(files[i].getAbsolutePath()));
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (images.isEmpty()) listener.onCancel();
            else listener.onPickedSuccessfully(images);
        });
    }

    public static class Builder {

        private final PickListener listener;
        private PickMode pickMode = PickMode.MULTIPLE_IMAGES;
        private int limit = Integer.MAX_VALUE;

        /** The theme is for the gallery screen, which the stand-in does not have. */
        public Builder(Context context, PickListener listener, int themeResId) {
            this.listener = listener;
        }

        public Builder setPickMode(PickMode pickMode) {
            this.pickMode = pickMode;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        /** The stand-in never uses a camera. */
        public Builder disableCaptureImageFromCamera() {
            return this;
        }

        public Builder setBackBtnInMainActivity(boolean backBtn) {
            return this;
        }

        /** Only image files are picked. */
        public Builder setVideosEnabled(boolean enabled) {
            return this;
        }

        public Picker build() {
            return new Picker(this);
        }
    }
}
