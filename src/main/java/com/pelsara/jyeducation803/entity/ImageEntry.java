/*
 * Pairs a view with the text that picks its picture; both are fixed at construction. SecondMenu
 * builds entries with a null view, so getImage can return null.
 */
package com.pelsara.jyeducation803.entity;

import android.widget.ImageView;

/**
 * An image view and its label: an asset icon name, a media file name or "download".
 */
public class ImageEntry {
    private ImageView image;
    private String label;

    public ImageEntry(ImageView image, String label) {
        this.image = image;
        this.label = label;
    }

    public ImageView getImage() {
        return image;
    }

    public String getLabel() {
        return label;
    }
}
