/*
 * Reads device identifiers: the Android ID from secure settings and a hardware MAC address,
 * formatted as lowercase colon-separated hex. getMacAddress first tries the wlan0 interface,
 * turning Wi-Fi on if needed, then falls back to the first interface that reports a hardware
 * address. Failures yield an empty string rather than an exception.
 */
package app.system.crypto;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceInfo {

	private Context context;
	
	public DeviceInfo(Context context) {
		this.context = context;
	}
	
	public String getAndroidId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public String getMacLabel() {
		// Fixed label that the registration code sends as the device type.
		return "MAC";
	}
	
	public String getMacAddress() {
		String address = this.getWifiMacAddress();
		// An empty string, not null, marks failure, because both helpers start from "" and replace
		// it only on success.
		if (address.length() == 0)
		{
			address = this.getInterfaceMacAddress();
		}
		return address;
	}
	
	public String getWifiMacAddress() {
		String macAddress = "";
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		try {
			// 打开 WiFi 并等待最多约 10 秒，使 wlan0 可读
			if (wifiManager.isWifiEnabled() == false) {
				wifiManager.setWifiEnabled(true);
				// Polls every 100 ms for up to 100 tries, and the interface lookup runs even if
				// Wi-Fi is still off after the last try.
				int count = 100;
				while (count > 0 && wifiManager.isWifiEnabled() == false)
				{
					try {
						Thread.sleep(100);
					} catch (Exception e) {}
					--count;
				}
			}
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()); 
			for (NetworkInterface networkInterface : interfaces) {  
				if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
					byte[] bytes = networkInterface.getHardwareAddress(); 
					// A null address on wlan0 ends the search with "", which leaves the fallback
					// to getMacAddress.
					if (bytes == null)
					{
						break;
					}
					// Each byte prints as two hex digits plus a colon, with negative bytes shown
					// unsigned; for example, bytes 0A FF give "0a:ff:", and then the last colon is
					// removed.
					StringBuilder builder = new StringBuilder();
				    for (byte b : bytes) {
				        builder.append(String.format("%02x:", b));
				    }
				    if (builder.length() > 0) {
				        builder.deleteCharAt(builder.length() - 1);
				    }
				    macAddress = builder.toString();
				    break;
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return macAddress;
	}
	
	public String getInterfaceMacAddress() {
		String macAddress = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()); 
			for (NetworkInterface networkInterface : interfaces) { 
				byte[] bytes = networkInterface.getHardwareAddress(); 
				if (bytes == null)
				{
					// Interfaces that report no hardware address are skipped.
					continue;
				}
				StringBuilder builder = new StringBuilder();
			    for (byte b : bytes) {
			        builder.append(String.format("%02x:", b));
			    }
			    if (builder.length() > 0) {
			        builder.deleteCharAt(builder.length() - 1);
			    }
			    macAddress = builder.toString();
			    // An empty address array gives "", so the search moves on; the first non-empty
			    // address wins, in the order the system lists the interfaces.
			    if (macAddress.length() > 0)
			    {
			    	break;
			    }
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return macAddress;
	}
}
