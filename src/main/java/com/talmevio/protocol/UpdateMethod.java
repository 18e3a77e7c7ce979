/*
 * Sends one GET about the running version and keeps three strings from the JSON answer: the umxp
 * value, the update tip and the update URL. Call doRequest first, then the getters; until a
 * request succeeds they return empty strings.
 */
package com.talmevio.protocol;

import android.content.Context;

import com.talmevio.common.PhoneUtils;
import com.talmevio.dmv.R;
import com.talmevio.download.HttpClientFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

// 向更新服务器查询当前版本是否最新
public class UpdateMethod {
    private String umxp = "";
    private String updateTip = "";
    private String updateUrl = "";

    public void doRequest(Context context) throws Exception {
        // With version code 1 the request goes to the configured update_url followed by
        // ?version=1.
        String url = context.getString(R.string.update_url) + "?version=" + PhoneUtils.getVersionCode();
        DefaultHttpClient http_client = new HttpClientFactory();
        try {
            HttpResponse response = http_client.execute(new HttpGet(url));
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            // optString gives an empty string for a missing key, so a partial answer still leaves
            // non-null values.
            umxp = json.optString("umxp");
            updateTip = json.optString("updatetip");
            updateUrl = json.optString("updateurl");
        } finally {
            // Runs whether the request or the parsing threw or not, closing the client's
            // connections; any exception still reaches the caller.
            http_client.getConnectionManager().shutdown();
        }
    }

    public String getUmxp() {
        return umxp;
    }

    public String getUpdateTip() {
        return updateTip;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }
}
