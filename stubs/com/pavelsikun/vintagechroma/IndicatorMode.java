// Stand-in for VintageChroma's IndicatorMode (library not served here): how ChromaDialog shows
// the current colour's value.
package com.pavelsikun.vintagechroma;

public enum IndicatorMode { DECIMAL, HEX }
