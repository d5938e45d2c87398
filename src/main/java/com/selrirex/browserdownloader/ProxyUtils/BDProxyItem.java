/*
 * Holds one proxy entry: connection details, a country with a display name and flag drawable, a
 * selection weight, and free and unlock flags. The constructor works out the free flag and the
 * flag resource once; after that, state changes only through the setters and unlockProxy.
 */
package com.selrirex.browserdownloader.ProxyUtils;

import android.content.Context;

public class BDProxyItem {


	public static final long UNLOCKED_TIME = 3600000;

	private  String countryCode;
	private  String countryName;
	private  int proxyChance;
	
	private int countryFlag = 0;
	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPass;
	private boolean isFree = false;
	private boolean isUnlockededNow = false;
	private long timeToEndUnlock = 0;
	
	
	/**
	 * ctx, proxyHost and countryCode must be non-null, because the constructor calls getResources,
	 * equals and toLowerCase on them.
	 */
	public BDProxyItem(Context ctx, String proxyHost, int proxyPort, String proxyUser, String proxyPass,
					   String countryCode, String countryName, int proxyChance) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
		this.countryCode = countryCode;
		this.countryName = countryName;
		this.proxyChance = proxyChance;
		if (proxyHost.equals(""))
			this.isFree = true;

		// getIdentifier returns 0 when no drawable named flag_<code> exists, e.g. flag_de for code
		// DE. A value of 0 shows no icon when passed to setCompoundDrawablesWithIntrinsicBounds.
		this.countryFlag = ctx.getResources().getIdentifier("flag_" + countryCode.toLowerCase(), "drawable", ctx.getPackageName());
	}

	public String getCountryName() {
		String result = "";
		// A code of "" or "0" marks the no-proxy entry, so it shows as Disabled whatever its name;
		// otherwise a blank name falls back to the code.
		if ((countryCode.equals("")) || (countryCode.equals("0"))) {
			result = "Disabled";
		} else if (countryName.equals("")) {
			result = countryCode;
		}
		else result = countryName;
		return result;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public int getCountryFlag () {
		return countryFlag;
	}

	public int getProxyChance() {
		return proxyChance;
	}
	
	public String getProxyHost() {
		return proxyHost;
	}
	
	public String getProxyPass() {
		return proxyPass;
	}
	
	public int getProxyPort() {
		return proxyPort;
	}
	
	public String getProxyUser() {
		return proxyUser;
	}
	
	public long getTimeToEndUnlock() {
		return timeToEndUnlock;
	}
	
	public boolean isFree() {
		return isFree;
	}
	
	public boolean isUnlockededNow() {
		return isUnlockededNow;
	}
	
	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}
	
	public void setTimeToEndUnlock(long timeToEndUnlock) {
		this.timeToEndUnlock = timeToEndUnlock;
	}
	
	public void setUnlockededNow(boolean isUnlockededNow) {
		this.isUnlockededNow = isUnlockededNow;
	}
	
	
	/**
	 * Only sets the flag; timeToEndUnlock is left as it is and must be set separately.
	 */
	public void unlockProxy() {
		this.isUnlockededNow = true;
	}
	
	
}
