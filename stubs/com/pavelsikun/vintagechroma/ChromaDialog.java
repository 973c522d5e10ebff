// Stand-in for VintageChroma's ChromaDialog (library not served here): a DialogFragment with a
// preview swatch and one SeekBar per RGB channel; OK hands the opaque colour to the
// OnColorSelectedListener.
package com.pavelsikun.vintagechroma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pavelsikun.vintagechroma.colormode.ColorMode;

/**
 * Shows only red, green and blue bars with no alpha bar, whereas VintageChroma also offers modes
 * such as ARGB, HSV and CMYK.
 */
public class ChromaDialog extends DialogFragment {

    private int color = Color.GRAY;
    private IndicatorMode indicatorMode = IndicatorMode.DECIMAL;
    private OnColorSelectedListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView preview = new TextView(requireContext());
        preview.setMinHeight(160);
        preview.setGravity(android.view.Gravity.CENTER);
        layout.addView(preview);
        SeekBar[] bars = new SeekBar[3];
        int[] shifts = {16, 8, 0};
        SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                color = Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
                showColor(preview);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(requireContext());
            bars[i].setMax(255);
            bars[i].setProgress((color >> shifts[i]) & 0xFF);
            bars[i].setOnSeekBarChangeListener(update);
            layout.addView(bars[i]);
        }
        showColor(preview);
        return new AlertDialog.Builder(requireContext())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) listener.onColorSelected(color);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void showColor(TextView preview) {
        preview.setBackgroundColor(color);
        preview.setText(indicatorMode == IndicatorMode.HEX ? ChromaUtil.getFormattedColorString(color, true)
                : Color.red(color) + " " + Color.green(color) + " " + Color.blue(color));
        preview.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 384 ? Color.BLACK : Color.WHITE);
    }

    public static class Builder {

        private final ChromaDialog dialog = new ChromaDialog();

        public Builder initialColor(int color) {
            dialog.color = color | 0xFF000000;
            return this;
        }

        /** Only RGB exists here: colours are opaque. */
        public Builder colorMode(ColorMode mode) {
            return this;
        }

        public Builder indicatorMode(IndicatorMode mode) {
            dialog.indicatorMode = mode;
            return this;
        }

        public Builder onColorSelected(OnColorSelectedListener listener) {
            dialog.listener = listener;
            return this;
        }

        public ChromaDialog create() {
            return dialog;
        }
    }
}
