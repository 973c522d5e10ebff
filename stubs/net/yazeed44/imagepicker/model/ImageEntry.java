// Stand-in for the image picker's ImageEntry (library not served here): one picked image file.
package net.yazeed44.imagepicker.model;

public class ImageEntry {

    public final String path;

    public ImageEntry(String path) {
        this.path = path;
    }
}
