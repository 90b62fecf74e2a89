package com.braveto.net;

import android.os.Bundle;

import com.braveto.util.DebugFlag;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * One synchronous HTTP request. The Bundle holds int "code" (HTTP status, 0 when no reply came) and
 * String "response" (the body, absent when no reply came).
 */
public class NetConnection {

	private static final String LOG_TAG = "NetConnection";

	/**
	 * GET and DELETE carry params in the query string; other methods send them form-encoded.
	 * Headers with a null value are left out.
	 */
	public static Bundle sendRequest(String url, String method, List<NameValuePair> params,
			List<NameValuePair> headers) {
		Bundle result = new Bundle();
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		try {
			boolean inQuery = "GET".equals(method) || "DELETE".equals(method);
			if (inQuery && params != null && !params.isEmpty()) {
				url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
			}
			HttpMethod request = new HttpMethod(url);
			request.setMethod(method);
			if (!inQuery && params != null) {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			if (headers != null) {
				for (NameValuePair header : headers) {
					if (header.getValue() != null) {
						request.addHeader(header.getName(), header.getValue());
					}
				}
			}
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			result.putString("response", entity == null ? "" : EntityUtils.toString(entity, "UTF-8"));
			result.putInt("code", response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			DebugFlag.logNet(LOG_TAG, "sendRequest(): " + url + " " + e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return result;
	}
}
