package com.example.instagory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.example.instagory.activities.AddNewPeopleToCategoryActivity;
import com.example.instagory.activities.CommentsActivity;
import com.example.instagory.activities.DisplayCategoryActivity;
import com.example.instagory.activities.ListOfLikesActivity;
import com.example.instagory.activities.MainPhotosListViewActivity;
import com.example.instagory.utilities.DatabaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ErrorPathsTest extends AppTest {

	@Test
	public void withNoNetworkEveryLoadingScreenSaysSoAndHidesItsLoadingBar() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new DatabaseAdapter(app).insertUsersIntoCategory(1, 2, "ann", "Ann Lee", "picture of ann");
		// The requests that the screens still send fail, as they would with no network; the
		// category feed sends none.
		String token = "sent with no network";
		Activity[] screens = { start(MainPhotosListViewActivity.class, "access_token", token),
				start(DisplayCategoryActivity.class, "category_id", 1, "access_token", token),
				start(CommentsActivity.class, "media_id", "m1", "access_token", token),
				start(ListOfLikesActivity.class, "media_id", "m1", "access_token", token) };
		waitFor(() -> ShadowToast.shownToastCount() == 2 * screens.length - 1);
		assertTrue(ShadowToast.showedToast("No Internet Connection..."));
		for (Activity screen : screens)
			assertEquals(View.GONE, screen.findViewById(R.id.loading_progress_bar).getVisibility());
	}

	@Test
	public void aRefusedRequestSaysTheDownloadFailed() throws Exception {
		start(MainPhotosListViewActivity.class, "access_token", "unknown token");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Error in downloading data...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMalformedPersonIsSkippedAndTheRestKept() throws Exception {
		JSONObject data = new JSONObject(DATA);
		data.getJSONArray("users").put(new JSONObject("{\"id\": \"not-a-number\", \"username\": \"zed\"}"));
		data.getJSONObject("follows").put("1", new JSONArray("[2, 3, \"not-a-number\"]"));
		stub.setData(data);
		Activity add = start(AddNewPeopleToCategoryActivity.class, "category_id", 1, "category_name", "Family",
				"access_token", TOKEN);
		ListView list = add.findViewById(R.id.list);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("ERROR!", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("bob", text(row(list, 2, 1), R.id.username));
	}
}
