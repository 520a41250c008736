/*
 * Holds one registration record (register code, device key, device type, register key, agent code
 * and Android ID) with plain getters and setters, and can be serialized.
 */
package rj.system.register;

import java.io.Serializable;

public class RegisterInfo implements Serializable {

	/**
	 * Fixed so that serialized records stay readable while the field set of this class doesn't
	 * change.
	 */
	private static final long serialVersionUID = -7060210544600464481L;
	private String code;
	private String deviceKey;
	private int deviceType;
	private String registerKey;
	private String agentCode;
	private String androidId;
	
	
	public String getAgentCode() {
		return agentCode;
	}
	public String getAndroidId() {
		return androidId;
	}
	public String getCode() {
		return code;
	}
	public String getDeviceKey() {
		return deviceKey;
	}
	public int getDeviceType() {
		return deviceType;
	}
	public String getRegisterKey() {
		return registerKey;
	}
	public void setAgentCode(String code) {
		this.agentCode = code;
	}
	public void setAndroidId(String id) {
		this.androidId = id;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	public void setRegisterKey(String registerKey) {
		this.registerKey = registerKey;
	}
	
	
	
}
