// Stand-in for VintageChroma's ChromaUtil (library not served here): colour to text.
package com.pavelsikun.vintagechroma;

public class ChromaUtil {

    /** "#AARRGGBB" with alpha, "#RRGGBB" without, in upper case. */
    public static String getFormattedColorString(int color, boolean showAlpha) {
        return showAlpha ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF);
    }
}
