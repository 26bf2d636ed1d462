/*
 * Checks the main photo feed screen: row contents, paging and refresh, video play and pause, and
 * what its taps open (post link, profile, likes, comments). openFeed starts the feed with the test
 * token and waits until at least three rows are in.
 */
package com.example.instagory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.example.instagory.activities.CommentsActivity;
import com.example.instagory.activities.ListOfLikesActivity;
import com.example.instagory.activities.MainPhotosListViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

public class FeedTest extends AppTest {

	private MainPhotosListViewActivity feed;
	private ListView list;

	/**
	 * Keeps feed and list in fields for the later steps of each test, and returns the requested
	 * row laid out.
	 */
	private View openFeed(int row) throws InterruptedException {
		feed = start(MainPhotosListViewActivity.class, "access_token", TOKEN);
		list = feed.findViewById(R.id.photos_listview);
		return row(list, 3, row);
	}

	@Test
	public void theFeedShowsItsRowsPagesOnAndRefreshesNewerItemsOnTop() throws Exception {
		View first = openFeed(0);
		assertEquals(View.GONE, feed.findViewById(R.id.loading_progress_bar).getVisibility());
		assertEquals("ann", text(first, R.id.usernameInHeader));
		// Lunch is 10900 s old, and 10900 / 3600 is about 3.03, shown in whole hours as 3h.
		assertEquals("3h", text(first, R.id.tvCreationTime));
		// Two likes, from users 1 and 3, give the plural; m2's single like below shows as 1 like.
		assertEquals("\u2665 2 likes", text(first, R.id.tvLikes));
		assertEquals("ann ", text(first, R.id.caption_username));
		assertEquals("Lunch", text(first, R.id.tvCaption));
		// Only the first two of m1's three comments show in the row, and the view all link carries
		// the count of 3.
		assertEquals("bob ", text(first, R.id.first_comment_username));
		assertEquals("Nice", text(first, R.id.first_comment));
		assertEquals("cleo ", text(first, R.id.second_comment_username));
		assertEquals("Yum", text(first, R.id.second_comment));
		assertEquals("view all 3 comments", text(first, R.id.view_all_comments));
		View second = row(list, 3, 1);
		assertEquals("\u2665 1 like", text(second, R.id.tvLikes));
		// m2 has a null caption and one comment, so its caption, second comment and view all link
		// are GONE.
		assertEquals(View.GONE, second.findViewById(R.id.tvCaption).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.view_all_comments).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.second_comment).getVisibility());

		// m0 by eve is 60 s old, newer than anything shown, so a refresh puts it on top at row 0.
		String fresh = "{\"id\": \"m0\", \"user\": 6, \"caption\": \"Fresh\", \"age\": 60, \"likes\": [], \"comments\": []}";
		serveWith(fresh);
		View refresh = feed.getActionBar().getCustomView().findViewById(R.id.right_button);
		refresh.performClick();
		assertEquals("eve", text(row(list, 4, 0), R.id.usernameInHeader));

		// The refresh kept the first page's next_url: the end of the list loads the second page.
		scrollToEnd(list);
		String[] order = { "eve", "ann", "bob", "cleo", "dan", "ann" };
		for (int i = 0; i < order.length; i++)
			assertEquals(order[i], text(row(list, 6, i), R.id.usernameInHeader));
		// Shop is 1300000 s old, and 1300000 / 604800 is about 2.15, shown in whole weeks as 2w.
		assertEquals("2w", text(row(list, 6, 4), R.id.tvCreationTime));

		// Each refresh asks only for what is newer than the newest item shown.
		View loading = feed.findViewById(R.id.loading_progress_bar);
		// With nothing newer served, a refresh hides its loading bar and leaves the six rows
		// unchanged.
		refresh.performClick();
		waitFor(() -> loading.getVisibility() == View.GONE);
		assertEquals(6, list.getAdapter().getCount());
		// m0 is served again along with m00, which is 30 s old. Only m00 lands above eve, so the
		// count goes from six to seven with no duplicate.
		serveWith(fresh,
				"{\"id\": \"m00\", \"user\": 3, \"caption\": \"Newer\", \"age\": 30, \"likes\": [], \"comments\": []}");
		refresh.performClick();
		assertEquals("bob", text(row(list, 7, 0), R.id.usernameInHeader));
		assertEquals("eve", text(row(list, 7, 1), R.id.usernameInHeader));
		assertEquals(7, list.getAdapter().getCount());
	}

	@Test
	public void aVideoPlaysOnATapPausesOnTheNextAndWhenScrolledAway() throws Exception {
		// m2 at row 1 is a video: the row shows a still over a hidden VideoView whose URI is the
		// served file address for m2.
		View video = openFeed(1);
		VideoView videoView = video.findViewById(R.id.video_view);
		assertEquals(View.GONE, video.findViewById(R.id.imgPhoto).getVisibility());
		assertEquals(View.VISIBLE, video.findViewById(R.id.video_image).getVisibility());
		assertEquals(View.GONE, videoView.getVisibility());
		assertEquals(stub.url() + "/files/m2.mp4", shadowOf(videoView).getVideoURIString());

		// The first tap starts the video and swaps the still for the VideoView; the second pauses
		// it and shows the play icon.
		video.findViewById(R.id.video_image_holder).performClick();
		assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
		assertEquals(View.VISIBLE, videoView.getVisibility());
		assertEquals(View.GONE, video.findViewById(R.id.video_image).getVisibility());

		video.findViewById(R.id.video_image_holder).performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
		assertEquals(View.VISIBLE, video.findViewById(R.id.play_pause_icon).getVisibility());

		// Dragged up, the row plays once it shows and pauses when more than half of it has left the top.
		layout(list, 480);
		// Each drag is capped at the first row's bottom plus 1 px, so scrolling stops as soon as
		// row 1 becomes the first visible row.
		while (list.getFirstVisiblePosition() < 1)
			scrollBy(list, Math.min(400, list.getChildAt(0).getBottom() + 1));
		video = list.getChildAt(0);
		videoView = video.findViewById(R.id.video_view);
		assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
		// Half the row's height plus 10 px moves just over half of it above the top.
		scrollBy(list, video.getHeight() / 2 + 10);
		assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
		assertEquals(View.VISIBLE, video.findViewById(R.id.video_image).getVisibility());
		assertEquals(View.GONE, videoView.getVisibility());
	}

	@Test
	public void theHeartOffersToOpenThePostLink() throws Exception {
		openFeed(0).findViewById(R.id.like_button).performClick();
		// The heart opens a Coming soon dialog, and its confirm opens the post's /p/m1/ page at
		// the served API address.
		assertEquals("Coming soon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent link = shadowOf(feed).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(stub.url() + "/p/m1/", link.getDataString());
	}

	@Test
	public void aUsernameAsksThenOpensTheProfileOnTheWeb() throws Exception {
		openFeed(0).findViewById(R.id.username_picture_header).performClick();
		assertEquals("Do you want to open ann's profile in Instagram?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent profile = shadowOf(feed).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, profile.getAction());
		// Unlike the post link, the profile address is built from the username on instagram.com.
		assertEquals("http://instagram.com/ann", profile.getDataString());
	}

	@Test
	public void aProfileOpensInTheInstagramAppWhenItIsInstalled() throws Exception {
		// Registers the Instagram package as the handler of the _u/ profile address so the package
		// manager can resolve this intent.
		Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/you"))
				.setPackage("com.instagram.android");
		ResolveInfo instagram = new ResolveInfo();
		instagram.isDefault = true;
		instagram.activityInfo = new ActivityInfo();
		instagram.activityInfo.packageName = "com.instagram.android";
		instagram.activityInfo.name = "Profile";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(app, instagram);

		ListOfLikesActivity likes = start(ListOfLikesActivity.class, "media_id", "m1", "access_token", TOKEN);
		// Row 0 of m1's likers is you, user 1. Confirming its dialog opens the address with the
		// package set.
		row(likes.findViewById(R.id.list), 2, 0).findViewById(R.id.username).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent profile = shadowOf(likes).getNextStartedActivity();
		assertEquals("com.instagram.android", profile.getPackage());
		assertEquals("http://instagram.com/_u/you", profile.getDataString());
	}

	@Test
	public void theLikesTextListsThePeopleWhoLiked() throws Exception {
		openFeed(0).findViewById(R.id.tvLikes).performClick();
		Intent intent = shadowOf(feed).getNextStartedActivity();
		assertEquals("m1", intent.getStringExtra("media_id"));
		ListOfLikesActivity likes = (ListOfLikesActivity) follow(intent);
		ListView likers = likes.findViewById(R.id.list);
		// m1's likes are users 1 and 3, so the list holds you and then bob, and likers get no
		// add-to-category button.
		assertEquals("you", text(row(likers, 2, 0), R.id.username));
		assertEquals("Bob Stone", text(row(likers, 2, 1), R.id.user_fullname));
		assertEquals(View.GONE, row(likers, 2, 1).findViewById(R.id.add_to_category).getVisibility());
		assertEquals(2, likers.getAdapter().getCount());
	}

	@Test
	public void viewAllCommentsListsEveryCommentWithItsAge() throws Exception {
		JSONObject data = new JSONObject(DATA);
		// The third comment's text becomes HTML markup, and the assertion below expects that
		// markup shown as literal text after the username.
		data.getJSONArray("media").getJSONObject(0).getJSONArray("comments").getJSONObject(2).put("text",
				"<a href=\"http://example.com/\">Where?</a>");
		stub.setData(data);
		openFeed(0).findViewById(R.id.view_all_comments).performClick();
		Intent intent = shadowOf(feed).getNextStartedActivity();
		CommentsActivity comments = (CommentsActivity) follow(intent);
		ListView rows = comments.findViewById(R.id.list);
		assertEquals("bob Nice", text(row(rows, 3, 0), R.id.comment_text));
		// bob's comment is 300 s old, shown as 5 minutes ago.
		assertEquals("5 minutes ago", text(row(rows, 3, 0), R.id.comment_creation_tiom));
		assertEquals("dan <a href=\"http://example.com/\">Where?</a>", text(row(rows, 3, 2), R.id.comment_text));
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals(View.GONE, comments.findViewById(R.id.loading_progress_bar).getVisibility());
	}
}
