/*
 * Shows app icons from the app_icon assets, and thumbnails of media files, in ImageViews. A shared
 * in-memory LRU cache is checked first; on a miss, an AsyncTask decodes the image. Each task
 * stores its bitmap in the cache under the same key the matching show method looked up, then sets
 * it on the view it was given. Media files ending in mp5 are read through loadBitmapFromFile,
 * other files through a video thumbnail call.
 */
package com.pelsara.jyeducation803.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.pelsara.jyeducation803.utility.CommonUtils;

import java.io.File;
import java.io.RandomAccessFile;

public class ImageLoader {
    /**
     * Root of the removable card, or null when none is found, in which case every media load uses
     * rootDir.
     */
    private String cardRoot;
    private ImageLoader.BitmapCache bitmapCache;
    private Context appContext;

    public ImageLoader(Context context) {
        appContext = context;
        cardRoot = CommonUtils.getRemovableStorageRoot(appContext);
        // Cache limit in bytes, 3 × 1024 × 1024; a 200×200 bitmap at 4 bytes per pixel takes
        // 160,000 bytes, so about 19 fit before the oldest are evicted.
        int maxSize = 3145728;
        Log.i("morgan", "maxSize=" + 3 + "MB");
        bitmapCache = new ImageLoader.BitmapCache(maxSize);
    }

    private void putBitmap(String key, Bitmap bitmap) {
        this.bitmapCache.put(key, bitmap);
    }

    private void loadAppIcon(ImageView target, String iconName, int width, int height) {
        // AsyncTask.execute runs tasks one after another on a shared background thread on current
        // Android versions, so icon loads queue up behind each other.
        new ImageLoader.AppIconLoadTask(target, width, height).execute(new String[]{iconName});
    }

    private void loadMedia(ImageView target, String mediaName, String filePath, int accessType) {
        new ImageLoader.MediaLoadTask(target).execute(new String[]{mediaName, filePath, String.valueOf(accessType)});
    }

    /**
     * Locates the image through a header instead of reading from the start, and returns null when
     * the file is missing, the header points outside the file, or a read or decode fails.
     */
    public Bitmap loadBitmapFromFile(String filePath, int width, int height) {
        Bitmap bitmap = null;
        RandomAccessFile raf = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            // at offset 8 the file holds the image's offset and length
            raf = new RandomAccessFile(file, "r");
            raf.seek(8);
            byte[] buffer = new byte[4];
            raf.read(buffer, 0, 4);
            int offset = CommonUtils.bytesToInt(buffer);
            raf.read(buffer, 0, 4);
            int length = CommonUtils.bytesToInt(buffer);
            // The sum is taken as a long so a large offset plus length cannot wrap to a small int:
            // for a 2000-byte file, offset 16 with length 1000 passes, offset 1500 with length
            // 1000 fails.
            if (offset < 0 || length < 0 || (long) offset + (long) length > raf.length()) {
                raf.close();
                return null;
            }
            byte[] data = new byte[length];
            raf.seek(offset);
            raf.read(data, 0, length);
            bitmap = CommonUtils.decodeByteArrayScaled(data, length, width, height);
            raf.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (raf != null) raf.close();
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
        }
        return bitmap;
    }

    public void showAppIcon(ImageView target, String iconName, int width, int height) {
        // The key is the icon name alone, so a cached icon is reused whatever width and height are
        // requested.
        Bitmap bitmap = bitmapCache.get(iconName);
        if (bitmap != null) {
            target.setImageBitmap(bitmap);
        } else {
            loadAppIcon(target, iconName, width, height);
        }
    }

    public void showMedia(ImageView target, String mediaName, String filePath, int accessType) {
        // The key joins folder, separator and name the same way MediaLoadTask does before it adds
        // a trailing separator, so a loaded thumbnail is found here on the next call.
        String sb = filePath + File.separator + mediaName;
        Bitmap bitmap = bitmapCache.get(sb);
        if (bitmap != null) {
            target.setImageBitmap(bitmap);
        } else {
            loadMedia(target, mediaName, filePath, accessType);
        }
    }

    private class AppIconLoadTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView targetView;
        private int iconWidth;
        private int iconHeight;
        private String iconKey;

        public AppIconLoadTask(ImageView targetView, int width, int height) {
            this.targetView = targetView;
            this.iconWidth = width;
            this.iconHeight = height;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            iconKey = params[0];
            String assetPath = "app_icon" + "/" + params[0];
            return CommonUtils.loadAssetBitmap(appContext, assetPath, iconWidth, iconHeight);

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView view = targetView;
            // A null bitmap leaves the view's current image and caches nothing, so the next show
            // call tries the load again.
            if (view == null) {
                return;
            }
            if (bitmap != null) {
                putBitmap(iconKey, bitmap);
                view.setImageBitmap(bitmap);
            }
        }
    }

    private class MediaLoadTask extends AsyncTask<String, Void, Bitmap> {
        private String mediaKey;
        private ImageView targetView;

        public MediaLoadTask(ImageView targetView) {
            this.targetView = targetView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String mediaName = params[0];
            String filePath = params[1];
            int accessType = Integer.parseInt(params[2]);
            mediaKey = filePath + File.separator + mediaName;
            if (!filePath.endsWith(File.separator)) {
                filePath = filePath + File.separator;
            }
            String basePath;
            // With accessType 2 and a known cardRoot, files are read under cardRoot/simu/;
            // otherwise under rootDir. For example, "video" and "a.mp4" read rootDir +
            // "video/a.mp4".
            if (accessType == 2 && cardRoot != null) {
                basePath = cardRoot + "/simu/";
            } else {
                basePath = StoragePaths.rootDir;
            }
            String fullPath = basePath + filePath;
            if (mediaName.endsWith("mp5")) {
                // Both branches decode at 200×200, whatever the size of the view.
                return loadBitmapFromFile(fullPath + mediaName, 200, 200);
            } else {
                return CommonUtils.getVideoThumbnail(fullPath + mediaName, 200, 200);
            }

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView view = targetView;
            if (view == null) {
                return;
            }
            if (bitmap != null) {
                putBitmap(mediaKey, bitmap);
                view.setImageBitmap(bitmap);
            }
        }
    }

    private class BitmapCache extends LruCache<String, Bitmap> {
        public BitmapCache(int maxSize)            {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Entries are weighed by byte count, so the limit counts bytes, not bitmaps.
            return bitmap.getByteCount();
        }
    }
}
