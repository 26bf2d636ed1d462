/*
 * Checks how screens fail: with no active network, when the API answers with an error, and when a
 * followed user has an id that is not a number. Each case asserts which toasts show. The first two
 * also assert that every loading bar ends GONE.
 */
package com.example.instagory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.example.instagory.activities.AddNewPeopleToCategoryActivity;
import com.example.instagory.activities.CommentsActivity;
import com.example.instagory.activities.DisplayCategoryActivity;
import com.example.instagory.activities.ListOfLikesActivity;
import com.example.instagory.activities.MainPhotosListViewActivity;
import com.example.instagory.activities.UsersCategoryAndFollowing;
import com.example.instagory.utilities.DatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ErrorPathsTest extends AppTest {

	@Test
	public void withNoNetworkEveryLoadingScreenSaysSoAndHidesItsLoadingBar() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network info, the app's connectivity check reports no connection, and
		// each screen shows the no-connection toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new DatabaseAdapter(app).insertUsersIntoCategory(1, 2, "ann", "Ann Lee", "picture of ann");
		// The requests that the screens still send fail, as they would with no network; the
		// category feed sends none.
		String token = "sent with no network";
		Activity[] screens = { start(MainPhotosListViewActivity.class, "access_token", token),
				start(DisplayCategoryActivity.class, "category_id", 1, "access_token", token),
				start(CommentsActivity.class, "media_id", "m1", "access_token", token),
				start(ListOfLikesActivity.class, "media_id", "m1", "access_token", token) };
		// Four screens give 2 * 4 - 1 = 7 toasts: a no-connection toast and a failure toast from
		// each, except one from the category feed.
		waitFor(() -> ShadowToast.shownToastCount() == 2 * screens.length - 1);
		assertTrue(ShadowToast.showedToast("No Internet Connection..."));
		for (Activity screen : screens)
			assertEquals(View.GONE, screen.findViewById(R.id.loading_progress_bar).getVisibility());
	}

	/** Opens the members screen's Following tab and returns that tab's loading bar. */
	private static View followingTabLoadingBar(String token) {
		// The Following tab's loading bar sits inside the fragment's view, not the activity
		// layout, so it is looked up through the fragment manager below.
		UsersCategoryAndFollowing members = start(UsersCategoryAndFollowing.class, "category_id", 1,
				"category_name", "Family", "access_token", token);
		members.findViewById(R.id.users_following_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return members.getFragmentManager().findFragmentById(R.id.fragments_holder).getView()
				.findViewById(R.id.loading_progress_bar);
	}

	@Test
	public void aFailedRequestSaysTheDownloadFailedAndHidesTheLoadingBar() throws Exception {
		new DatabaseAdapter(RuntimeEnvironment.getApplication()).insertUsersIntoCategory(1, 2, "ann", "Ann Lee",
				"picture of ann");
		// First the API refuses the token with a JSON error; then, left with no users to answer
		// from, it fails with a plain-text error.
		for (String token : new String[] { "unknown token", TOKEN }) {
			// Only the second round empties the users array. serveData serves the full data again
			// before the next test.
			if (token.equals(TOKEN))
				stub.setData(new JSONObject(DATA).put("users", new JSONArray()));
			// Toasts are cleared each round, so the count waited for covers only this round's six
			// screens.
			ShadowToast.reset();
			List<View> loadingBars = new ArrayList<View>();
			for (Activity screen : new Activity[] { start(MainPhotosListViewActivity.class, "access_token", token),
					start(DisplayCategoryActivity.class, "category_id", 1, "access_token", token),
					start(CommentsActivity.class, "media_id", "m1", "access_token", token),
					start(ListOfLikesActivity.class, "media_id", "m1", "access_token", token),
					start(AddNewPeopleToCategoryActivity.class, "category_id", 1, "category_name", "Family",
							"access_token", token) })
				loadingBars.add(screen.findViewById(R.id.loading_progress_bar));
			loadingBars.add(followingTabLoadingBar(token));
			// Each of the six screens shows one toast, and each round must show all three failure
			// texts among them.
			waitFor(() -> ShadowToast.shownToastCount() == loadingBars.size());
			assertTrue(ShadowToast.showedToast("Error in downloading data..."));
			assertTrue(ShadowToast.showedToast("error downloading json"));
			assertTrue(ShadowToast.showedToast("Error in loading data..."));
			for (View loadingBar : loadingBars)
				assertEquals(View.GONE, loadingBar.getVisibility());
		}
	}

	@Test
	public void aMalformedPersonIsSkippedAndTheRestKept() throws Exception {
		JSONObject data = new JSONObject(DATA);
		// The added user zed has a string id, and the follow list ends with that same string, so
		// one of three followed entries cannot be read as a number.
		data.getJSONArray("users").put(new JSONObject("{\"id\": \"not-a-number\", \"username\": \"zed\"}"));
		data.getJSONObject("follows").put("1", new JSONArray("[2, 3, \"not-a-number\"]"));
		stub.setData(data);
		Activity add = start(AddNewPeopleToCategoryActivity.class, "category_id", 1, "category_name", "Family",
				"access_token", TOKEN);
		ListView list = add.findViewById(R.id.list);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The bad person is reported with one ERROR! toast and dropped, while ann and bob stay
		// listed, bob at row 1.
		assertEquals("ERROR!", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("bob", text(row(list, 2, 1), R.id.username));
	}
}
