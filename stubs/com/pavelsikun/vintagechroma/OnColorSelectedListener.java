// Stand-in for VintageChroma's OnColorSelectedListener (library not served here): receives the
// colour picked in ChromaDialog.
package com.pavelsikun.vintagechroma;

public interface OnColorSelectedListener {

    void onColorSelected(int color);
}
