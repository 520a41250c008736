/*
 * Fills list rows with one thumbnail each, keeping a row's ViewHolder as its tag and leaving the
 * image loading to ImageLoader. When a row is created, displayMode picks its layout and size. On
 * every call it also picks between app icons and media thumbnails.
 */
package com.pelsara.jyeducation803.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.entity.ImageEntry;
import com.pelsara.jyeducation803.storage.ImageLoader;

import java.util.List;

public class ThumbnailAdapter {
    private int defaultWidth;
    private int defaultHeight;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private String folderName;
    private int storageType;
    /**
     * Row labels: getCount returns their number, and each label is an icon name or a media file
     * name.
     */
    private List<ImageEntry> items;
    private int largeWidth;
    private int largeHeight;
    private int displayMode;

    public int getCount() {
        return items.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageEntry entry;
        ViewHolder holder;
        View row;
        // a recycled row loads the default icon at the default size
        int w = defaultWidth;
        int h = defaultHeight;
        // A recycled row keeps the layout params it was created with; only its image is loaded
        // again.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        } else {
            holder = new ViewHolder();
            // Modes 3 and 2 size a new thumbnail as a largeWidth square, on layout bj and a5
            // respectively; other modes use the default size.
            if (displayMode == 3) {
                row = inflater.inflate(R.layout.bj, parent, false);
                w = largeWidth;
                h = largeWidth;
            } else {
                row = inflater.inflate(R.layout.a5, parent, false);
                w = defaultWidth;
                h = defaultHeight;
                if (displayMode == 2) {
                    w = largeWidth;
                    h = largeWidth;
                }
            }
            holder.thumbnail = row.findViewById(R.id.c9);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
            holder.thumbnail.setLayoutParams(layoutParams);
            row.setTag(holder);
        }
        switch (displayMode) {
            case 2:
                entry = items.get(position);
                // Mode 2 always decodes at largeWidth×largeHeight, even though a new row's view
                // was sized as a largeWidth square.
                imageLoader.showAppIcon(holder.thumbnail, entry.getLabel(), largeWidth, largeHeight);
                break;
            case 3:
                entry = items.get(position);
                // storageType is passed as showMedia's accessType; a value of 2 makes ImageLoader
                // read from the removable card.
                imageLoader.showMedia(holder.thumbnail, entry.getLabel(), folderName, storageType);
                break;
            default:
                entry = items.get(position);
                imageLoader.showAppIcon(holder.thumbnail, entry.getLabel(), w, h);
                break;
        }
        return row;
    }

    private class ViewHolder {
        ImageView thumbnail;
    }
}
