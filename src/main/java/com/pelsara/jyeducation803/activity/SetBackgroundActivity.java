/*
 * Shows every entry of MainActivity.backgroundResIds as a thumbnail grid and stores the tapped
 * index as the chosen background. The adapter calls loadThumbnail for each cell, which serves a
 * bitmap from an LRU cache or starts a ThumbnailTask that decodes off the UI thread and hands the
 * result to deliverBitmap, which caches it and sets it only if the view still shows that index.
 * Pending tasks are tracked by index so onDestroy can cancel them.
 */
package com.pelsara.jyeducation803.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.activity.base.FrameActivity;
import com.pelsara.jyeducation803.utility.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class SetBackgroundActivity extends FrameActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Passed to setResult after a pick, so the caller can tell a selection from a plain exit.
	 */
	public static int resultCode = 11;

	private Context context;

	// 设置缩略图
	private final int THUMBNAIL_WIDTH_DP = 192;
	private final int THUMBNAIL_HEIGHT_DP = 108;
	private int height;
	private int width;
	/**
	 * Keyed by background index; sizeOf counts bytes, so the 30 MiB limit bounds pixel memory
	 * rather than entry count.
	 */
	private LruCache<Integer, Bitmap> bitmapCache;

	/**
	 * Holds the latest task started for each index; deliverBitmap removes the entry when its
	 * result arrives.
	 */
	private Map<Integer, ThumbnailTask> loadingTasks;

	// 返回按钮的大小
	private int previewSize;

	private Bitmap placeholderBitmap;

	// 返回
	private ImageView ivExit;

	// 浏览缩略图
	private GridView gvBg;
	private ThumbnailAdapter adapter;

	// 保存数据
	private SharedPreferences preferences;

	/**
	 * 初始化成员
	 */
	private void initFields() {
		context = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		DisplayMetrics metrics = CommonUtils.getScreenMetrics(this);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		// Keeps the 105/1280 proportion of screen width; e.g. a 1920 px wide screen gives 157 px.
		previewSize = (int) (width * 105.0F / 1280.0F);
		adapter = new ThumbnailAdapter();
		loadingTasks = new HashMap<Integer, SetBackgroundActivity.ThumbnailTask>();
		// Sized in raw pixels from the dp constants; shown in a recycled cell until its new
		// thumbnail arrives.
		placeholderBitmap = Bitmap.createBitmap(THUMBNAIL_WIDTH_DP,
				THUMBNAIL_HEIGHT_DP, Bitmap.Config.ALPHA_8);
		bitmapCache = new LruCache<Integer, Bitmap>(30 * 1024 * 1024) {
			@Override
			protected int sizeOf(Integer key, Bitmap value) {
				return value.getByteCount();
			}
		};

	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		gvBg = findViewById(R.id.c2);
		int width = CommonUtils.dpToPx(this, THUMBNAIL_WIDTH_DP);
		// Column count is how many 192dp cells fit the screen width, truncated; e.g. a 1920 px
		// screen where 192dp is 384 px gets 5 columns.
		gvBg.setNumColumns(this.width / width);
		ivExit = findViewById(R.id.d6);
	}

	/**
	 * 绑定事件监听器
	 */
	private void bindListeners() {
		gvBg.setOnItemClickListener(this);
		ivExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 应用适配器
	 */
	private void applyAdapter() {
		gvBg.setAdapter(adapter);
	}

	/**
	 * 使用给定的图片视图加载指定的缩略图
	 * 
	 * @param imageView
	 *            延时加载图片的目标视图
	 * @param resourceId
	 *            背景图片的索引
	 */
	public void loadThumbnail(ImageView imageView, Integer resourceId) {
		// The view is tagged with the index it shows, so an older task for a recycled view leaves it.
		imageView.setTag(resourceId);
		// 从缓存中获取Bitmap
		Bitmap bitmap = bitmapCache.get(resourceId);
		// 若图片已经加载无需再开启任务
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			ThumbnailTask task = new ThumbnailTask(imageView, resourceId);
			loadingTasks.put(resourceId, task);
			// The empty String array is passed as the varargs array itself, so the String[] cast
			// in doInBackground holds.
			task.execute(new String[0]);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bd);
		// 自定义组件及类
		initFields();
		bindViews();
		bindListeners();
		applyAdapter();
	}

	@Override
	protected void onDestroy() {
		// Cancelling with interruption stops queued or running tasks; AsyncTask calls onCancelled
		// instead of onPostExecute for them, so none delivers afterward.
		for (Integer key : loadingTasks.keySet()) {
			loadingTasks.get(key).cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SharedPreferences.Editor editor = preferences.edit();
		// Grid position is stored directly as the background index, since the adapter maps each
		// position to the same index of backgroundResIds; automatic background change is switched
		// off too.
		editor.putInt("BACKGROUND_ID", position);
		editor.putBoolean("KEY_AUTO_CH_BG", false);
		editor.commit();
		setResult(resultCode);
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			return;
		}
		RelativeLayout.LayoutParams lp = null;

		lp = (RelativeLayout.LayoutParams) ivExit.getLayoutParams();
		lp.width = previewSize;
		lp.height = previewSize;
		ivExit.setLayoutParams(lp);
	}

	/**
	 * 用于以独立线程加载和显示缩略图的异步任务
	 */
	private class ThumbnailTask extends AsyncTask {
		private ImageView target;
		private int index;

		public ThumbnailTask(ImageView target, int index) {
			super();
			this.target = target;
			this.index = index;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return decodeThumbnail((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverBitmap((Bitmap) result);
		}

		protected Bitmap decodeThumbnail(String... params) {
			// A cancellation seen here skips decoding; the null result is neither cached nor
			// shown.
			if (isCancelled()) {
				return null;
			}
			Bitmap bitmap = CommonUtils.decodeResourceScaled(
					context.getResources(),
					MainActivity.backgroundResIds[index], THUMBNAIL_WIDTH_DP,
					THUMBNAIL_HEIGHT_DP);
			// Decoding is bounded by the thumbnail size, then the result is scaled to exactly
			// those dimensions.
			bitmap = CommonUtils.scaleBitmap(bitmap, THUMBNAIL_WIDTH_DP,
					THUMBNAIL_HEIGHT_DP);
			return bitmap;
		}

		protected void deliverBitmap(Bitmap bitmap) {
			loadingTasks.remove(index);
			// If the target has already been disposed, do not deliver the
			// result
			if (target == null) {
				return;
			}
			if (bitmap != null) {
				bitmapCache.put(index, bitmap);
				// For example, a cell that showed index 3 and was recycled for index 9 carries tag
				// 9, so when the task for 3 finishes its bitmap is cached but that cell is left
				// alone.
				if (Integer.valueOf(index).equals(target.getTag())) {
					target.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * 缩略图的数据适配器
	 */
	private class ThumbnailAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView imageView;
		}

		@Override
		public int getCount() {
			return MainActivity.backgroundResIds.length;
		}

		@Override
		public Object getItem(int position) {
			return MainActivity.backgroundResIds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 获取每个缩略图项目的视图
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Open a new view
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.be, null);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.cg);
				// The row's tag holds the holder while the inner ImageView's tag holds the index,
				// so the two never collide.
				convertView.setTag(holder);
			}
			// Reuse the old view
			else {
				// Get the holder back
				holder = (ViewHolder) convertView.getTag();
				// A reused cell is blanked first so it does not show the previous index's
				// thumbnail while the new one loads.
				holder.imageView.setImageBitmap(placeholderBitmap);
			}
			// Set up the value of the holder and return it for display
			loadThumbnail(holder.imageView, position);
			return convertView;
		}
	}
}
