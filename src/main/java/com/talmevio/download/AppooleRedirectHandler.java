/*
 * Keeps the HTTP client from following redirects: isRedirectRequested always answers false, so a
 * 3xx response reaches the caller unchanged and getLocationURI is never consulted.
 */
package com.talmevio.download;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

// 不自动跳转：DownloadThread自己读取Location头并跟随
public class AppooleRedirectHandler implements RedirectHandler {

	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		return false;
	}

	public URI getLocationURI(HttpResponse response, HttpContext context) {
		return null;
	}
}
