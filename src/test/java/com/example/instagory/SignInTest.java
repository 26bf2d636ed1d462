/*
 * Runs MainActivity's sign-in against the local HTTP server held in stub. The login button opens a
 * dialog whose WebView loads the authorize URL; the test fetches that URL itself and hands the
 * redirect to the WebView's client, and the app then trades the code for a token. The tests check
 * the saved token and feed Intent on success, the toast and unchanged screen on a refused code,
 * and the direct jump to the feed when a token is already saved.
 */
package com.example.instagory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.instagory.activities.MainActivity;
import com.example.instagory.activities.MainPhotosListViewActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

	/**
	 * Assumes the WebView is the first child of the dialog's content view; anything else makes the
	 * cast throw.
	 */
	private static WebView signInPage(MainActivity activity) {
		activity.findViewById(R.id.login).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void signInSavesTheTokenAndOpensTheFeed() throws Exception {
		MainActivity activity = start(MainActivity.class);
		WebView webView = signInPage(activity);
		String page = shadowOf(webView).getLastLoadedUrl();
		assertTrue(page, page.startsWith(stub.url() + "/oauth/authorize/?client_id="));

		// The browser's part: load the sign-in page and follow its redirect into the WebView.
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		assertTrue(redirect, redirect.startsWith("instagram://connect?code="));
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

		// The code exchange finishes after shouldOverrideUrlLoading returns, so the test polls
		// until the activity finishes before reading the saved token.
		waitFor(activity::isFinishing);
		String token = RuntimeEnvironment.getApplication()
				.getSharedPreferences("Instagory_Preferences", Context.MODE_PRIVATE).getString("access_token", null);
		Intent feed = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainPhotosListViewActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals(token, feed.getStringExtra("access_token"));
		// The token is one the stand-in issued: its feed answers to it.
		HttpURLConnection self = (HttpURLConnection) new URL(stub.url() + "/v1/users/self/feed?access_token=" + token)
				.openConnection();
		// The server answers a /v1/ call with 200 only for a token it issued, and with a 400 error
		// otherwise.
		assertEquals(200, self.getResponseCode());
	}

	@Test
	public void aRefusedCodeShowsTheErrorAndKeepsTheLoginScreen() throws Exception {
		MainActivity activity = start(MainActivity.class);
		WebView webView = signInPage(activity);
		// The code forged was never issued, so the server answers with a 400 OAuthException whose
		// message the app shows as a toast.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "instagram://connect?code=forged");

		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Matching code was not found or was already used.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(RuntimeEnvironment.getApplication()
				.getSharedPreferences("Instagory_Preferences", Context.MODE_PRIVATE).getString("access_token", null));
	}

	@Test
	public void aSavedTokenGoesStraightToTheFeed() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Instagory_Preferences", Context.MODE_PRIVATE).edit()
				.putString("access_token", TOKEN).commit();
		MainActivity activity = start(MainActivity.class);
		Intent feed = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainPhotosListViewActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals(TOKEN, feed.getStringExtra("access_token"));
		assertTrue(activity.isFinishing());
	}
}
