/*
 * Sends an HTTP GET built from a base URL plus a parameter map and returns the response body as
 * text. When the connection fails or the status isn't 200, it returns a string starting with
 * "error:" instead. buildQuery joins the map into key=value pairs, which sendGet appends to the
 * URL.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class HttpUtil {

	// 构建Param查询字符串
	private String buildQuery(HashMap<String, Object> param) {
		StringBuilder builder = new StringBuilder();
		Iterator<Entry<String, Object>> iterator = param.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Object> entry = iterator.next();
			builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
		}
		// Drops the trailing '&', and an empty map yields "". Example: {a=1, b=2} becomes
		// "a=1&b=2", in HashMap iteration order and with values not URL-encoded.
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}
	
	public String sendGet(String url, HashMap<String, Object> param) {
		String result = "";
		String query = this.buildQuery(param);
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		// A URL that already holds '?' gets the query appended directly, so it must then end in
		// '?' or '&' for the pairs to stay separate.
		if (url.contains("?") == false) {
			url += "?";
		}
		url += query;
		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setDoInput(true);
			connection.connect();
			if (connection.getResponseCode() == 200) {
				inputStream = connection.getInputStream();
				// Only the first read is decoded as UTF-8, so the result holds at most 1024 bytes
				// of the body.
				byte[] bytes = new byte[1024];
				int len = 0;
				len = inputStream.read(bytes, 0, 1024);
				if (len != -1) {
					result = new String(bytes, 0, len, "utf-8");
				}
				if (result.length() == 0) {
					result = "服务器返回的注册结果为空";
				}
				inputStream.close();
				connection.disconnect();
				// Nulling the connection keeps the finally block from disconnecting it a second
				// time.
				connection = null;
			} else {
				result = "error:ResponseCode=" + connection.getResponseCode();
			}
		} catch (Exception exception) {
			// Callers detect failure only by the "error" prefix, so every failure path returns a
			// string that starts with it.
			result = "error:" + exception.getMessage();
		}
		finally {
			if (inputStream != null)
			{
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return result;
	}
	
}
