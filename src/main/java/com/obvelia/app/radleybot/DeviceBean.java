package com.obvelia.app.radleybot;

/**
 * One car found by the scan: its address and its advertised name.
 */
public class DeviceBean {
	private String btAddrStr;
	private String deviceName;

	public String getBtAddrStr() {
		return btAddrStr;
	}

	public void setBtAddrStr(String btAddrStr) {
		this.btAddrStr = btAddrStr;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
