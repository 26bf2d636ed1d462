package com.example.instagory.instegram;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with the OAuth 2 code flow of the Instagram API: the sign-in page is shown in a
 * WebView dialog, the code of the redirect to the callback URL is exchanged for an access token,
 * and the listener hears how it ended.
 */
public class InstagramApp {

	/**
	 * Address of the Instagram API; the system property instagram.api.url points it elsewhere.
	 */
	public static final String API_URL = System.getProperty("instagram.api.url", "https://api.instagram.com");

	private Context context;
	private String clientId;
	private String clientSecret;
	private String callbackUrl;
	private String accessToken;
	private OAuthAuthenticationListener listener;

	public InstagramApp(Context context, String clientId, String clientSecret, String callbackUrl) {
		this.context = context;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.callbackUrl = callbackUrl;
	}

	public void setListener(OAuthAuthenticationListener listener) {
		this.listener = listener;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Shows the sign-in page. Its redirect to the callback URL is caught, not loaded.
	 */
	public void authorize() {
		final Dialog dialog = new Dialog(context);
		WebView webView = new WebView(context);
		// The sign-in page needs JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(callbackUrl))
					return false;
				dialog.dismiss();
				Uri uri = Uri.parse(url);
				String code = uri.getQueryParameter("code");
				if (code == null)
					listener.onFail(String.valueOf(uri.getQueryParameter("error")));
				else
					requestAccessToken(code);
				return true;
			}
		});
		webView.loadUrl(API_URL + "/oauth/authorize/?client_id=" + clientId + "&redirect_uri=" + callbackUrl
				+ "&response_type=code");
		dialog.setContentView(webView);
		dialog.show();
	}

	private void requestAccessToken(String code) {
		RequestParams params = new RequestParams();
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("grant_type", "authorization_code");
		params.put("redirect_uri", callbackUrl);
		params.put("code", code);
		new AsyncHttpClient().post(API_URL + "/oauth/access_token", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					accessToken = response.getString("access_token");
					listener.onSuccess();
				} catch (JSONException e) {
					listener.onFail(e.getMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				listener.onFail(errorResponse != null ? errorResponse.optString("error_message") : String.valueOf(throwable));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				listener.onFail(responseString);
			}
		});
	}

	/**
	 * Told how authorize() ended.
	 */
	public interface OAuthAuthenticationListener {
		void onSuccess();

		void onFail(String error);
	}
}
