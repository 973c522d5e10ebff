// Stand-in for VintageChroma's ColorMode (library not served here): the channels ChromaDialog
// offers; only RGB is used.
package com.pavelsikun.vintagechroma.colormode;

public enum ColorMode { RGB }
