/*
 * Builds a DefaultHttpClient whose connections give up after fixed timeouts instead of waiting
 * indefinitely.
 */
package com.talmevio.download;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

// 带超时的HttpClient
public class HttpClientFactory extends DefaultHttpClient {
	/**
	 * Milliseconds: a connect fails after 10 s, and a read that waits 20 s for data throws a
	 * socket timeout.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 20000;

	public HttpClientFactory() {
		HttpConnectionParams.setConnectionTimeout(getParams(), CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(getParams(), SOCKET_TIMEOUT);
	}
}
