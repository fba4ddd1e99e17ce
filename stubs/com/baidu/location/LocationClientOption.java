// Stand-in for the Baidu location SDK's LocationClientOption.
package com.baidu.location;

public class LocationClientOption {

	/** Whether GPS is used besides the network provider. */
	boolean openGps;
	/**
	 * Requested coordinate system. Fixes are passed on as the device reports them, so the host
	 * supplies positions in this system.
	 */
	String coorType;
	/** Minimum time between fixes, in milliseconds. */
	int scanSpan;
	/** Whether the fix should carry an address; the stand-in has no geocoder and gives none. */
	boolean isNeedAddress;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}
}
