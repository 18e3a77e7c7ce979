package com.talmevio.download;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;

// 带超时与线程安全连接池的HttpClient：DownloadThread重定向时在第一个响应未关闭时发出第二个请求
public class HttpClientFactory extends DefaultHttpClient {
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 20000;

	public HttpClientFactory() {
		super(new PoolingClientConnectionManager());
		HttpConnectionParams.setConnectionTimeout(getParams(), CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(getParams(), SOCKET_TIMEOUT);
	}
}
