/*
 * Copies the bundled database from assets into the app's databases directory when the file is
 * missing or the checks call for it. initDatabase builds the target path from DbConfig and creates
 * the folder. needsRecopy then uses the DAOs to judge whether the existing data is too old or too
 * small.
 */
package com.pelsara.jyeducation803.business;

import android.content.Context;

import com.pelsara.jyeducation803.business.base.BaseBusiness;
import com.pelsara.jyeducation803.database.DbConfig;
import com.pelsara.jyeducation803.dao.NavigationDao;
import com.pelsara.jyeducation803.dao.VersionDao;
import com.pelsara.jyeducation803.entity.VersionInfo;
import com.pelsara.jyeducation803.utility.AssetUtils;

import java.io.File;

/**
 * 初始化数据的类
 * 
 */
public class InitDataBusiness extends BaseBusiness {
	private static String TAG = "InitDataBusiness";
	/**
	 * The same context BaseBusiness holds, kept here so needsRecopy can build DAOs.
	 */
	private Context context2;
	
	public InitDataBusiness(Context context) {
		super(context);
		context2 = context;
	}

	/**
	 * 将assets下面的文件拷贝到databases下。
	 * 
	 * @return true-- 表示已从assets拷贝数据库文件。
	 * 
	 * 				false--表示没有拷贝或拷贝失败
	 */
	public boolean initDatabase() {
		boolean result = false;
		// The folder is the parent of getDatabasePath for the configured name, with a trailing
		// slash so dbName can be appended.
		String desPath = this.getContext().getDatabasePath(DbConfig.getInstance(getContext()).getDbName()).getParent() + "/";// 注意，必须是databases目录，否则，数据库无法创建。
		File desFolder = new File(desPath);
		if (!desFolder.exists()) {
			desFolder.mkdirs();
		}

		String dbName = DbConfig.getInstance(getContext()).getDbName();

		String desDbFilePath = desPath + dbName;
		try {
			desFolder = new File(desDbFilePath);
			// The short-circuit means the DAO queries in needsRecopy run only when the file exists
			// and isDbOutdated returns false.
			if (!desFolder.exists()
					|| isDbOutdated(desFolder, dbName)
					|| needsRecopy()) {
				AssetUtils.copyAssetToFile(this.getContext(), dbName, desDbFilePath);
				result = true;
			}
		}catch (Exception e) {
			// A failed copy is printed and result stays false.
			e.printStackTrace();
		}
				
		return result;
	}
	
	public boolean isDbOutdated(File fDest,String dbName){
		boolean result = false;

		return result;
	}
	
	public boolean needsRecopy() {
		// Starting at true means an exception while querying leads to a recopy.
		boolean bReturn = true;
		try {
			NavigationDao navDao = new NavigationDao(context2);
			long navigationCount = navDao.queryWhere("").size();
			
			VersionDao versionDao = new VersionDao(context2);
			VersionInfo versionInfo = versionDao.findById(1);
			// A stored version below 14 forces a recopy whatever the navigation row count is. A
			// missing version row falls through to the check below.
			if (null != versionInfo && versionInfo.getVersion() < 14) {
				return bReturn;
			}
			
			// Otherwise a recopy happens only when tb_navigation holds fewer than 21 rows.
			bReturn = navigationCount < 21;
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return bReturn;
	}
}
