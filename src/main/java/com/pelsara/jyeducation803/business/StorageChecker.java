/*
 * Decides whether more media may be cached. getCacheSize sums the folders of every chapter
 * MediaDirDao returns, getStorageLimit picks a cap from the external storage size, and canCache
 * compares the two before checking free space. isCacheValid requires at least 8 files in each
 * chapter folder.
 */
package com.pelsara.jyeducation803.business;

import android.content.Context;
import android.os.Environment;

import com.pelsara.jyeducation803.dao.MediaDirDao;
import com.pelsara.jyeducation803.entity.ChapterInfo;
import com.pelsara.jyeducation803.storage.StoragePaths;
import com.pelsara.jyeducation803.utility.CommonUtils;

import java.util.List;

/**
 * 缓存相关的业务类
 * 
 */
public class StorageChecker {
	/**
	 * 获得缓存限制的大小
	 */
	public static long getStorageLimit() {
		// 根据设备不同，限制不同的存储空间大小。
		// 8G - 16G时，限制大小为4G
		// 16G - 32G时，限制大小为6G
		// 其它情况限制为2G
		long limit = 0;
		long total = CommonUtils.getTotalSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
		
		// 1024^3 fits in an int, and the 8L-style factors make every bound a long. Example: 12 GB
		// total gives a 4 GB limit, while 4 GB or 64 GB both give 2 GB.
		final long GB = 1024 * 1024 * 1024;
		if (total >= 8L * GB && total < 16L * GB) {
			limit = 4L * GB;
		} else if (total >= 16L * GB && total < 32L * GB) {
			limit = 6L * GB;
		} else {
			limit = 2L * GB;
		}
		
		return limit;
	}
	
	/**
	 * 获得当前已经使用的缓存大小
	 */
	public static long getCacheSize(Context context) {
		long total = 0;
		MediaDirDao mediaDirDao = new MediaDirDao(context);
		List<ChapterInfo> chapters = mediaDirDao.findAll();
		for (int i = 0; i < chapters.size(); i++) {
			ChapterInfo chapter = chapters.get(i);
			
			// Each chapter's local path is taken relative to StoragePaths.rootDir.
			String path = StoragePaths.rootDir + chapter.getLocalPath();
			if (path != null) {
				total += CommonUtils.getFolderSize(path);
			}
		}
		
		return total;
	}
	
	public static boolean isCacheValid(Context context) {
		MediaDirDao mediaDirDao = new MediaDirDao(context);
		List<ChapterInfo> chapters = mediaDirDao.findAll();
		// Returns false at the first folder with fewer than 8 files; an empty chapter list gives
		// true.
		for (int i = 0; i < chapters.size(); i++) {
			ChapterInfo chapter = chapters.get(i);
			
			String path = StoragePaths.rootDir + chapter.getLocalPath();
			if (path != null) {
				int fileNum = CommonUtils.getFileCount(path);
				if (fileNum < 8) {//一集的正常资源文件数量应该不少于8个
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * 判断是否能够缓存
	 */
	public static boolean canCache(Context context) {
		long cacheSize = getCacheSize(context);
		// A cache already over the limit is refused before any free space is checked.
		if (cacheSize > getStorageLimit()) {
			return false;
		}
		
		long free = CommonUtils.getExternalAvailableSpace();
		// 314572800 bytes, which fits in an int without overflow.
		long freeLimit = 300 * 1024 * 1024;//300M
		if (free > freeLimit) {
			return true;
		} else {
			// When primary external storage has 300 MB or less free, the removable storage root is
			// tried if there is one.
			String storagePath = CommonUtils.getRemovableStorageRoot(context);
			if (storagePath != null) {
				free = CommonUtils.getAvailableSpace(storagePath);//判断可用空间是否够
				if (free > freeLimit) {
					return true;
				}
			}
		}
		
		return false;
	}
}
