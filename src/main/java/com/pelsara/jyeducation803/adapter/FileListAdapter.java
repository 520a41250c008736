/*
 * Binds a RecyclerView grid whose content depends on displayMode. Mode 1 shows asset icons for
 * packages, with coverIcon or overlayIcon telling whether the APK file is present. Mode 2 shows
 * square asset icons that carry a label when a chapter has unplayed files. Mode 3 shows media
 * thumbnails from ImageLoader plus a "download" tile, and any other mode shows app icons through
 * ImageLoader. The item count comes from entries, and the parallel lists recordList and mediaList
 * (mode 1), progressList (mode 2) and pathEntries (mode 3) are read at the same position. Clicks
 * write play counts through the DAOs before the listener is called.
 */
package com.pelsara.jyeducation803.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.DownloadMFileActivity;
import com.pelsara.jyeducation803.activity.base.BaseActivity;
import com.pelsara.jyeducation803.dao.AppListDao;
import com.pelsara.jyeducation803.dao.MediaFileDao;
import com.pelsara.jyeducation803.entity.ChapterInfo;
import com.pelsara.jyeducation803.entity.ImageEntry;
import com.pelsara.jyeducation803.entity.MediaItem;
import com.pelsara.jyeducation803.entity.ScoreSummary;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.service.DownloadMFile2;
import com.pelsara.jyeducation803.storage.ImageLoader;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.CommonUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter {
    /**
     * Drives getItemCount; each label is an asset icon name, a media file name or the special
     * "download" tile.
     */
    private List<ImageEntry> entries;
    private ImageLoader imageLoader;
    /**
     * In modes 2 and 3, cardWidth sets both sides of the square thumbnail, and in mode 3 it also
     * sets the padding.
     */
    private int cardWidth = 300;
    private int cardHeight = 300;
    /**
     * Folder passed to ImageLoader.showMedia in mode 3 and forwarded as the "remotePath" extra to
     * DownloadMFileActivity.
     */
    private String remotePath;
    private OnItemClickListener listener;
    /**
     * Cell width in modes other than 2 and 3; the height follows as 408/373 of it.
     */
    private int thumbWidth;
    private int thumbSpacing;
    /**
     * Mode 3 records indexed like entries, supplying storage type, play count and path id for each
     * item.
     */
    private List<StudyRecord> pathEntries;
    private Context context;
    /**
     * Each adapter keeps its own mode; its holders are created and bound in that mode.
     */
    private int displayMode;
    /**
     * Mode 2 chapter rows; only getId is read, to count unplayed files.
     */
    private List<ChapterInfo> progressList;
    /**
     * Mode 1 lists indexed like entries: mediaList gives package and APK file names, recordList
     * gives play counts.
     */
    private List<MediaItem> mediaList;
    private List<ScoreSummary> recordList;

    public FileListAdapter(List<ImageEntry> list, ImageLoader imageLoader, int cardWidth, int cardHeight, String remotePath,
    int displayMode, int thumbWidth, int thumbSpacing, List<StudyRecord> pathEntries, Context context, List<ChapterInfo> progressList, List<ScoreSummary> recordList,List<MediaItem> mediaList) {
        entries = list;
        this.imageLoader = imageLoader;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
        this.remotePath = remotePath;
        this.displayMode = displayMode;
        this.thumbWidth = thumbWidth;
        this.thumbSpacing = thumbSpacing;
        this.pathEntries = pathEntries;
        this.context = context;
        this.progressList = progressList;
        this.recordList = recordList;
        this.mediaList = mediaList;
    }

    /**
     * Play count 0 shows the label in mode 3. Raising it on click keeps the label hidden on later
     * binds, and the change is written through MediaFileDao.
     */
    private void recordPathAccess(ItemViewHolder holder, int position) {
        StudyRecord item = pathEntries.get(position);
        holder.label.setVisibility(View.GONE);
        // The StudyRecord in pathEntries is changed in place, so the next bind of this position
        // reads the new count without reloading the list.
        int playCount = 1 + item.getPlayCount();
        item.setPlayCount(playCount);
        // Only this path sets a last play time; recordMediaAccess raises the count alone.
        item.setLastPlayTime(new Date());
        new MediaFileDao(context).updateById(item);
    }

    /**
     * Play count 0 shows the label in mode 1. Raising it on click keeps the label hidden once the
     * item has been opened.
     */
    private void recordMediaAccess(ItemViewHolder holder, int position) {
        ScoreSummary item = recordList.get(position);
        holder.label.setVisibility(View.GONE);
        int playCount = 1 + item.getPlayCount();
        item.setPlayCount(playCount);
        new AppListDao(context).updateById(item);
    }

    @Override
    public int getItemCount() {
        // Only entries sets the count, so each list used by the current mode needs at least this
        // many items, or get(position) throws.
        return entries.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Runs two switches: the first picks the thumbnail size, the second fills the content for the
     * mode, where some breaks skip the statements at the end of a case.
     */
    public void bindItem(final ItemViewHolder holder, final int position) {
        int w;
        int h;
        switch (displayMode) {
            case 2:
            case 3:
            {
                // Modes 2 and 3 use a square of cardWidth, e.g. 300×300.
                w = cardWidth;
                h = cardWidth;

                break;
            }
            default:
                w = thumbWidth;
                // The cast truncates: a thumbWidth of 300 gives 122400/373 = 328.15, so 328.
                h = (int) ((408.0f * w) / 373.0f);


                break;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        holder.thumbnail.setLayoutParams(layoutParams);

        switch (displayMode) {
            case 1:
            {

                // The decoded icon is capped at 274×300; with w 300 and h 328 the cap applies,
                // while a cell under 300 high decodes at its own w×h.
                int iconHeight = 300;
                int iconWidth;
                if (h >= 300) {
                    iconWidth = 274;
                } else {
                    iconWidth = w;
                    iconHeight = h;
                }
                holder.badge.setVisibility(View.GONE);
                // onlyScaleDown stops Picasso from enlarging a smaller icon, and a missing asset
                // falls back to the b4 drawable.
                Picasso.with(context).load("file:///android_asset/app_icon/" + entries.get(position).getLabel()).placeholder(R.drawable.b4).error(R.drawable.b4).resize(iconWidth, iconHeight).config(Bitmap.Config.RGB_565).centerInside().onlyScaleDown().into(holder.thumbnail);

                // A play count of 0 shows the label, and recordMediaAccess raises it on the first
                // click of an installed item.
                if (recordList.get(position).getPlayCount() == 0) {
                    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) holder.label.getLayoutParams();
                    // With w 300 and a label width of 40, the left margin is 255.
                    layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams2.leftMargin = w - layoutParams2.width - 5;
                    holder.label.setVisibility(View.VISIBLE);
                    holder.label.setLayoutParams(layoutParams2);
                } else {
                    holder.label.setVisibility(View.GONE);
                }
                MediaItem mediaItem = mediaList.get(position);
                // A null package info means the package is not installed; the marker then depends
                // on whether the APK in apkDir exists and passes isApkFileValid.
                if (CommonUtils.getInstalledPackageInfo(context, mediaItem.getPackageName()) == null) {
                    File file = new File(StoragePaths.apkDir, mediaItem.getFileName());
                    // The marker is square and scales with the cell: w 300 gives 300/373×137 =
                    // 110.19, so 110, placed at left 108 and, with h 328, at top 164.
                    int size = (int) (((float) w) / 373.0f * 137.0f);
                    if (file.exists() && CommonUtils.isApkFileValid(context, StoragePaths.apkDir + mediaItem.getFileName())) {
                        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) holder.coverIcon.getLayoutParams();
                        layoutParams3.leftMargin = (int) (((float) w) * 0.36f);
                        layoutParams3.topMargin = (int) (((float) h) * 0.50f);
                        layoutParams3.width = size;
                        layoutParams3.height = size;
                        holder.coverIcon.setLayoutParams(layoutParams3);
                        holder.coverIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.coverIcon.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) holder.overlayIcon.getLayoutParams();
                        layoutParams4.leftMargin = (int) (((float) w) * 0.36f);
                        layoutParams4.topMargin = (int) (((float) h) * 0.50f);
                        layoutParams4.width = size;
                        layoutParams4.height = size;
                        holder.overlayIcon.setLayoutParams(layoutParams4);
                        holder.overlayIcon.setVisibility(View.VISIBLE);
                        // Leaving the switch here keeps the overlay just shown from being hidden
                        // by the statement after the outer if.
                        break;
                    }
                } else {


                    // An installed package shows neither marker: coverIcon is hidden here and
                    // overlayIcon after the if.
                    holder.coverIcon.setVisibility(View.GONE);
                }
                holder.overlayIcon.setVisibility(View.GONE);
            }


                break;
            case 2:
            {
                // Mode 2 decodes at most 200×200; a cell under 200 high decodes at its own size.
                int iconWidth = 200;
                int iconHeight;
                if (h >= 200) {
                    iconHeight = 200;
                } else {
                    iconWidth = w;
                    iconHeight = h;
                }


                Picasso.with(context).load("file:///android_asset/app_icon/" + entries.get(position).getLabel()).placeholder(R.drawable.b4).error(R.drawable.b4).resize(iconWidth, iconHeight).config(Bitmap.Config.RGB_565).centerInside().onlyScaleDown().into(holder.thumbnail);

                MediaFileDao mediaFileDao = new MediaFileDao(context);
                // Queries the database on every bind to count this chapter's unplayed files.
                int unplayedCount = mediaFileDao.countUnplayed(progressList.get(position).getId());
                if (unplayedCount > 0) {
                    RelativeLayout.LayoutParams layoutParams5 = (RelativeLayout.LayoutParams) holder.label.getLayoutParams();
                    layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    // Margins scale with the cell: w and h of 300 give a left margin of 240 and a
                    // top margin of 26 after truncation.
                    int marginStart = (int) (((float) w) * 0.80269f);
                    int marginTop = (int) (((float) h) * 0.089686f);
                    layoutParams5.leftMargin = marginStart;
                    layoutParams5.topMargin = marginTop;
                    holder.label.setVisibility(View.VISIBLE);
                    holder.label.setLayoutParams(layoutParams5);
                    holder.badge.setVisibility(View.GONE);
                } else {
                    holder.label.setVisibility(View.GONE);
                    holder.badge.setVisibility(View.GONE);

                }
            }


                break;
            case 3:
                // The "download" tile skips the thumbnail and label setup and reaches the
                // statement that shows the badge.
                if (!entries.get(position).getLabel().equals("download")) {
                    // While DownloadMFile2.running is set, the last position gets no thumbnail,
                    // its label is hidden and its badge is shown after the outer if.
                    if (!DownloadMFile2.running || position != getItemCount() - 1) {
                        holder.badge.setVisibility(View.GONE);
                        // The entry's storage type is used as ImageLoader's accessType, where 2
                        // selects the removable card.
                        imageLoader.showMedia(holder.thumbnail, entries.get(position).getLabel(), remotePath, pathEntries.get(position).getStorageType());
                        if (pathEntries.get(position).getPlayCount() == 0) {
                            RelativeLayout.LayoutParams layoutParams7 = (RelativeLayout.LayoutParams) holder.label.getLayoutParams();
                            layoutParams7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layoutParams7.leftMargin = w - layoutParams7.width - 5;
                            holder.label.setVisibility(View.VISIBLE);
                            holder.label.setLayoutParams(layoutParams7);
                            // These breaks leave the switch before the badge is made visible, so
                            // ordinary media items keep it hidden.
                            break;
                        } else {
                            holder.label.setVisibility(View.GONE);
                            break;
                        }
                    } else {
                        holder.label.setVisibility(View.GONE);
                    }

                }
                holder.badge.setVisibility(View.VISIBLE);
                break;
            default:
                // Other modes load an app icon sized to the thumbWidth cell.
                imageLoader.showAppIcon(holder.thumbnail, entries.get(position).getLabel(), w, h);
                holder.badge.setVisibility(View.GONE);
                break;


        }


        // The click handler is attached only if a listener is already set at bind time, so rows
        // bound before setOnItemClickListener get none until they are bound again.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (displayMode == 3) {
                        // The download tile opens DownloadMFileActivity with remotePath and the
                        // row's pathId, then returns without calling the listener; context must be
                        // a BaseActivity for the cast.
                        if (entries.get(position).getLabel().equals("download")) {
                            Intent downloadActIntent = new Intent(context, DownloadMFileActivity.class);
                            downloadActIntent.putExtra("remotePath", remotePath);
                            downloadActIntent.putExtra("pathId", pathEntries.get(position).getPathId());
                            ((BaseActivity) context).startActivityWithFade(downloadActIntent);
                            return;
                        } else if (!DownloadMFile2.running || position != getItemCount() - 1) {
                            recordPathAccess(holder, position);
                        }
                    }
                    if (displayMode == 1) {
                        MediaItem mediaItem =mediaList.get(position);
                        // Only installed packages count as opened, so clicking an uninstalled one
                        // leaves its label and play count unchanged.
                        if (CommonUtils.getInstalledPackageInfo(context, mediaItem.getPackageName()) != null) {
                            recordMediaAccess(holder, position);
                        }
                    }
                    // The listener runs after the play count is written, with the position
                    // captured at bind time.
                    listener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    /**
     * viewType is ignored; the layout follows the adapter's displayMode.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Mode 3 inflates bj, mode 1 inflates b7 and every other mode inflates b6, matching the
        // views ItemViewHolder looks up.
        if (displayMode == 3) {
            view = View.inflate(parent.getContext(), R.layout.bj, null);
        } else if (displayMode == 1) {
            view = View.inflate(parent.getContext(), R.layout.b7, null);
        } else {
            view = View.inflate(parent.getContext(), R.layout.b6, null);
        }
        return new ItemViewHolder(view);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Looks up the views by id once. coverIcon and overlayIcon are found only in mode 1 and stay
     * null otherwise, and bindItem uses them only in that mode.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView badge;
        TextView label;
        ImageView coverIcon;
        ImageView overlayIcon;

        public ItemViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.cn);
            badge = view.findViewById(R.id.ck);
            label = view.findViewById(R.id.gk);
            if (displayMode == 1) {
                coverIcon = view.findViewById(R.id.co);
                overlayIcon = view.findViewById(R.id.ci);
            } else if (displayMode == 3) {
                // Mode 3 pads the thumbnail by 8% of cardWidth on each side, e.g. 24 pixels for
                // 300.
                int padding = (int) (cardWidth * 0.08f);
                thumbnail.setPadding(padding, padding, padding, padding);
            }
        }
    }
}
