/*
 * Reads and writes whole byte arrays, either by name in the app's private files area through the
 * Context or at a filesystem path. Failures are printed and reported as false or a null array
 * rather than thrown.
 */
package app.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileStorage {

	private Context context;
	
	public FileStorage(Context context) {
		this.context = context;
	}
	
	/**
	 * 写文件（应用私有目录）
	 * @param path 文件名
	 * @param bytes 文件内容
	 * @return 是否成功
	 */
	public boolean writeFile(String path, byte[] bytes) {
		// Stays false unless both the write and the close finish, so any exception reports
		// failure.
		boolean result = false;
		FileOutputStream fileOutputStream;
		try {
			// MODE_PRIVATE replaces an existing file of that name rather than appending to it.
			fileOutputStream = this.context.openFileOutput(path, Context.MODE_PRIVATE);
			fileOutputStream.write(bytes);
			fileOutputStream.close();
			result = true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 读文件（应用私有目录）
	 * @param path 文件名
	 * @return 文件内容
	 */
	public byte[] readFile(String path) {
		// Null is returned when the file is missing or can't be opened, and callers treat null as
		// "no file".
		byte bytes[] = null;
		try {
			FileInputStream inputStream = context.openFileInput(path);
			// The array is sized from available() and filled by a single read call.
			bytes = new byte[inputStream.available()];
			inputStream.read(bytes);
			inputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return bytes;
	}
	
	/**
	 * 写文件
	 * @param path 文件路径
	 * @param bytes 文件内容
	 * @return 是否成功
	 */
	public boolean writeFileAtPath(String path, byte[] bytes) {
		boolean result = false;
		FileOutputStream fileOutputStream;
		try {
			File file = new File(path);
			// The parent directory must already exist, because nothing here creates it.
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(bytes);
			fileOutputStream.close();
			result = true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 读文件
	 * @param path 所在路径
	 * @return 文件内容
	 */
	public byte[] readFileAtPath(String path) {
		byte bytes[] = null;
		try {
			FileInputStream inputStream = new FileInputStream(path);
			bytes = new byte[inputStream.available()];
			inputStream.read(bytes);
			inputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return bytes;
	}
	
}
