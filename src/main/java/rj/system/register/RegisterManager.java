/*
 * Registers the device with a remote server, keeps an encrypted record of the registration, and
 * later checks that record against the current hardware. register validates its input and sends a
 * GET with the register code, agent code, MAC-based device key and a type label. On success it
 * encrypts a pipe-joined record and writes it to both a path under external storage and private
 * app storage, plus plain copies into a sys_data folder. readRegisterInfo restores whichever copy
 * is missing from the other before decrypting. verifyRegistration compares the stored device key
 * with the current MAC.
 */
package rj.system.register;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import app.http.HttpUtil;
import app.storage.FileStorage;
import app.system.crypto.AesCipher;
import app.system.crypto.DeviceInfo;

public class RegisterManager {

	/**
	 * Resolved once when the class loads, and every external path hangs under this root.
	 */
	private final static String rootDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/simu/d";
	private final static String sysDataDirPath = rootDirPath + "/sys_data";
	private final static String info1FilePath = rootDirPath + "/sys_data/Info1.bin";
	private final static String info2FilePath = rootDirPath + "/sys_data/Info2.bin";
	private final static String regCodeFilePath = rootDirPath + "/sys_data/regCode.bin";
	private String baseDir = rootDirPath;
	private String sysDataDir = sysDataDirPath;
	private String registerFileName = "registerInfo.bin";
	private String info1File = info1FilePath;
	private String info2File = info2FilePath;
	private String regCodeFile = regCodeFilePath;
	private FileStorage fileStorage;
	private DeviceInfo deviceInfo;
	/**
	 * Password handed to AesCipher, which must be the same when the record is written and when it
	 * is read.
	 */
	private String cryptoKey;
	private Context context;

	public RegisterManager(Context context) {
		// The default must be 16, 24 or 32 characters for AES to accept it, and setCryptoKey can
		// replace it.
		this.setCryptoKey("YOUR_AES_KEY_16B");
		this.context = context;
		this.fileStorage = new FileStorage(context);
		this.deviceInfo = new DeviceInfo(context);
	}
	
	private RegisterResult requestRegistration(String registerCode, String agentCode, String deviceKey, String deviceType) {
		HttpUtil httpUtil = new HttpUtil();
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("agentcode", agentCode);
		param.put("registercode", registerCode);
		param.put("devicekey", deviceKey);
		param.put("devicetype", deviceType);
		// A reply starting with "error" triggers one retry with the same parameters against a
		// fixed fallback address.
		String resultString = httpUtil.sendGet(this.serverUrl, param);
		RegisterResult result = new RegisterResult();
		boolean needContinue = true;
		if (resultString.startsWith("error")) {
			resultString = httpUtil.sendGet("http://register.example/serverpage/reg.ashx", param);
			if (resultString.startsWith("error")) {
				needContinue = false;
				result.setMessage("服务器连接失败！" + resultString);
			}
		}
		if (needContinue) {
			String message = null;
			// A reply is expected as "status|message", where status "0" means success. For
			// example, "0|ok" gives success with "ok" and "1|bad" gives failure with "bad".
			// Anything that doesn't split into exactly two parts, "0|" included since split drops
			// the empty tail, is reported as a data error.
			String[] results = resultString.split("\\|");
			if (results.length == 2)
			{
				result.setSuccess(results[0].equals("0") ? true : false);
				message = results[1];
			}
			else
			{
				message = "数据错误2：" + resultString;
			}
			result.setMessage(message);
		}
		return result;
	}
	
	private void ensureDirectory(String path) {
		File file = new File(path);
		if (file.exists() == false) {
			file.mkdirs();
		}
	}
	
	private String getRegisterFilePath() {
		// The mkdirs result is ignored, so a failed create only shows up later as a failed write.
		this.ensureDirectory(baseDir);
		return baseDir + "/" + registerFileName;
	}
	
	public RegisterResult register(String registerCode, String agentCode) {
		RegisterResult result = new RegisterResult();
		String message = null;
		// Inputs are checked in the order register code, agent code, device key; the first empty
		// one sets the message and no request is sent.
		if (registerCode != null && registerCode.equals("") == false)
		{
			if (agentCode != null && agentCode.equals("") == false)
			{
				String deviceKey = this.getDeviceKey();
				String deviceType = this.deviceInfo.getMacLabel();
				String androidId = this.deviceInfo.getAndroidId();
				if (deviceKey != null && deviceKey.equals("") == false) {
					result = this.requestRegistration(registerCode, agentCode, deviceKey, deviceType);
					if (result.isSuccess() == true) {
						RegisterInfo registerInfo = new RegisterInfo();
						registerInfo.setCode(registerCode);
						registerInfo.setDeviceKey(deviceKey);
						registerInfo.setAgentCode(agentCode);
						registerInfo.setRegisterKey("");
						registerInfo.setAndroidId(androidId);
						// Record layout is code|agent|deviceKey|deviceType|androidId, and
						// readRegisterInfo reads back only the first three fields.
						String infoString = registerCode + "|" + agentCode + "|" + deviceKey + "|" + deviceType + "|" + androidId;
						byte[] infoBytes = null;
						try {
							infoBytes = infoString.getBytes("UTF-8");
						} catch (UnsupportedEncodingException exception) {
							exception.printStackTrace();
						}
						try {
							byte[] encryptedBytes = AesCipher.encrypt(this.cryptoKey, infoBytes);
							// The external write's result is ignored, so only the private-storage
							// write decides whether the registration counts as saved.
							this.fileStorage.writeFileAtPath(this.getRegisterFilePath(), encryptedBytes);
							boolean saved = this.fileStorage.writeFile(this.registerFileName, encryptedBytes);
							result.setSuccess(saved);
							if (saved == false) {
								result.setMessage("保存注册文件失败");
							}
							// The directories are created before the plain copies because
							// writeFileAtPath doesn't create parent folders, and these three
							// writes' results are ignored.
							this.ensureDirectory(rootDirPath);
							this.ensureDirectory(sysDataDirPath);
							this.fileStorage.writeFileAtPath(this.info1File, deviceKey.getBytes("UTF-8"));
							this.fileStorage.writeFileAtPath(this.info2File, deviceKey.getBytes("UTF-8"));
							this.fileStorage.writeFileAtPath(this.regCodeFile, registerCode.getBytes("UTF-8"));
						}
						catch (Exception exception)
						{
							// If encryption throws, result keeps the server's success flag, since
							// setSuccess(saved) was never reached.
							exception.printStackTrace();
						}
					}
				} else {
					message = "设备号为空";
				}
			}
			else
			{
				message = "渠道商编码为空";
			}
		}
		else
		{
			message = "注册码为空";
		}
		// Only a validation failure sets message, so when a request was sent, the server's message
		// is left in place.
		if (message != null)
		{
			result.setMessage(message);
		}
		return result;
	}
	
	private String serverUrl;
	
	public void setServerUrl(String url) {
		this.serverUrl = url;
	}
	
	public boolean verifyRegistration() {
		boolean result = true;
		String deviceKey = this.deviceInfo.getMacAddress();
		RegisterInfo info = this.readRegisterInfo();
		// Rereads the record up to 40 more times, 30 ms apart, which adds at most about 1.2 s.
		int count = 40;
		while (info == null && count > 0) {
			Thread.currentThread();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			info = this.readRegisterInfo();
			--count;
		}
		if (info != null) {
			// With no MAC available, the Android ID is compared with the one in the record
			// instead.
			if (deviceKey == null || deviceKey.equals("")) {
				String bindKey = this.deviceInfo.getAndroidId();
				if (bindKey != null && bindKey.equals(info.getAndroidId())) {
					
				} else {
					result = false;
				}
			} else if (deviceKey.equals(info.getDeviceKey())) {
				// On a match, the current key is rewritten to Info2 using the platform default
				// charset.
				this.fileStorage.writeFileAtPath(this.info2File, deviceKey.getBytes());
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * register stores this value and verifyRegistration compares against getMacAddress, so both
	 * agree only while the MAC lookup returns the same interface.
	 */
	public String getDeviceKey() {
		String deviceKey = this.deviceInfo.getMacAddress();
		return deviceKey;
	}
	
	public void setCryptoKey(String key) {
		this.cryptoKey = key;
	}
	
	/**
	 * Private storage is read first. If it is missing, the external copy is copied back into it;
	 * if the external copy is missing, it is restored from private storage, so either file alone
	 * is enough. getRegisterFilePath also creates the base directory as a side effect.
	 */
	public RegisterInfo readRegisterInfo() {
		RegisterInfo info = null;
		try {
			byte[] bytes = this.fileStorage.readFile(this.registerFileName);
			if (bytes == null) {
				bytes = this.fileStorage.readFileAtPath(this.getRegisterFilePath());
				if (bytes == null) {
					return null;
				}
				else {
					this.fileStorage.writeFile(this.registerFileName, bytes);
				}
			}
			else if (this.fileStorage.readFileAtPath(this.getRegisterFilePath()) == null) {
				this.fileStorage.writeFileAtPath(this.getRegisterFilePath(), bytes);
			}
			// A decryption failure leaves info null. A record with fewer than three fields throws
			// after info is created, so a partly filled object is returned.
			byte[] decrptedBytes = AesCipher.decrypt(this.cryptoKey, bytes);
			String infoString = new String(decrptedBytes, "UTF-8");
			String[] infoStrings = infoString.split("\\|");
			info = new RegisterInfo();
			info.setCode(infoStrings[0]);
			info.setAgentCode(infoStrings[1]);
			info.setDeviceKey(infoStrings[2]);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return info;
	}
	
	public String getBaseDir() {
		return baseDir;
	}
	
	
	
	public String getRegisterFileName() {
		return registerFileName;
	}

	public String getCryptoKey() {
		return cryptoKey;
	}
	
}
