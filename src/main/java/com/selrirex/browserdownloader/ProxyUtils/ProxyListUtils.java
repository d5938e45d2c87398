/*
 * Static helpers that pick entries from a proxy list, matching country codes with the null-safe
 * TextUtils.equals. They read the list and never change it.
 */
package com.selrirex.browserdownloader.ProxyUtils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

public class ProxyListUtils {

	
	private static boolean isListContainsCountryCode(ArrayList<BDProxyItem> proxyList, String code) {
		
		boolean result = false;
		for (BDProxyItem item: proxyList) {
			if (TextUtils.equals(item.getCountryCode(), code)) {
				result = true;
				break;
			}
		}
			
		return result;
	}
	
	
	private static ArrayList<BDProxyItem> getProxyListForCountryCode(ArrayList<BDProxyItem> proxyList, String code) {

		ArrayList<BDProxyItem> resultList = new ArrayList<>();
		for (BDProxyItem item: proxyList) {
			if (TextUtils.equals(item.getCountryCode(), code)) {
				resultList.add(item);				
			}
		}
		return resultList;		
	}
	
	
	/**
	 * Keeps the first item for each country code in list order and drops later duplicates; runs in
	 * quadratic time.
	 */
	public static ArrayList<BDProxyItem> getUniqueCountries(ArrayList<BDProxyItem> proxyList) {
		ArrayList<BDProxyItem> resultList = new ArrayList<>();		
		for (BDProxyItem item: proxyList) {
			if (!isListContainsCountryCode(resultList, item.getCountryCode())) {
				resultList.add(item);
			}
		}
		return resultList;
	}
		
	
	/**
	 * The code must match at least one item; otherwise size is 0 and nextInt throws
	 * IllegalArgumentException.
	 */
	public static BDProxyItem getRandomProxyForCountryCode(ArrayList<BDProxyItem> proxyList, String code) {

		ArrayList<BDProxyItem> resultList = getProxyListForCountryCode(proxyList, code);
	
		Random r = new Random();
		return resultList.get(r.nextInt(resultList.size()));		
	}
	
	
	// weighted random pick by proxy chance; returns null if the picked item is not free
	public static BDProxyItem getPreferProxy(ArrayList<BDProxyItem> proxyList) {

		double totalChance = 0;
		double sumProxyChance = 0;
		
		for (BDProxyItem item: proxyList) {
			totalChance += item.getProxyChance();
		} 

		double r = Math.random();
		 
		double currentPoint = r * totalChance;
		
		// Example: chances 100, 50 and 50 total 200; r = 0.6 gives point 120, and the sums 100
		// then 150 select the second item. If that item is not free, the loop keeps going and
		// returns the first free item after it, so null comes only when no item from there on is
		// free or the list is empty.
		for (BDProxyItem item: proxyList) {
			sumProxyChance += item.getProxyChance();

			if (sumProxyChance >= currentPoint) {
				if (item.isFree())
					return item;
			}
		}
		
		return null;
	}
	
}
