/*
 * Plain holder pairing a download's source URL with the local path it is saved to; both stay null
 * until set.
 */
package com.talmevio.download;

public class DownloadItem {
	private String m_download_url;
	private String m_download_path;

	public void SetDownloadUrl(String Url) {
		m_download_url = Url;
	}

	public String GetDownloadUrl() {
		return m_download_url;
	}

	public void SetDownloadPath(String Path) {
		m_download_path = Path;
	}

	public String GetDownloadPath() {
		return m_download_path;
	}
}
