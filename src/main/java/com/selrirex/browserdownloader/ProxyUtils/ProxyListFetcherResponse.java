/*
 * Callback through which ProxyListFetcher delivers a successfully parsed proxy list.
 */
package com.selrirex.browserdownloader.ProxyUtils;

import java.util.ArrayList;

public interface ProxyListFetcherResponse {
	void onFetchProxies(ArrayList<BDProxyItem> proxies);
}
