/*
 * Checks the app's storage, JSON parsing and age texts without any network. A DatabaseAdapter on
 * the Robolectric application covers the category and user tables. PhotosInformationHolder and
 * CommentsInformationHolder are filled from the IMAGE JSON, edited with put and remove. The age
 * methods of PhotosListViewAdapter and CommentsActivity are fed parallel arrays of seconds and
 * expected texts. The database tests rely on each test starting from the five seeded categories.
 */
package com.example.instagory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.example.instagory.activities.CommentsActivity;
import com.example.instagory.adapters.PhotosListViewAdapter;
import com.example.instagory.holders.CategoriesInformationHolder;
import com.example.instagory.holders.CommentsInformationHolder;
import com.example.instagory.holders.PhotosInformationHolder;
import com.example.instagory.holders.UsersInformationHolder;
import com.example.instagory.utilities.DatabaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: storage, parsing and the age texts. */
public class RulesTest extends AppTest {

	/**
	 * JUnit builds a new RulesTest for each test, so each test opens its own adapter on the
	 * application Robolectric gives that test.
	 */
	private final DatabaseAdapter database = new DatabaseAdapter(RuntimeEnvironment.getApplication());

	@Test
	public void aNewDatabaseHoldsTheFivePredefinedCategories() {
		// Rows come back in ID order, and a seeded category's icon equals its ID: index 0 is ID 1,
		// Family, icon 1; index 4 is ID 5, Shops, icon 5.
		List<CategoriesInformationHolder> categories = database.getAllCategories();
		String[] names = { "Family", "Movies", "Music", "Foods", "Shops" };
		assertEquals(names.length, categories.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(i + 1, categories.get(i).getCategoryID());
			assertEquals(names[i], categories.get(i).getCategoryName());
			assertEquals(i + 1, categories.get(i).getCategoryIcon());
		}
	}

	@Test
	public void aUserInTwoCategoriesIsStoredOnceAndLeavesOneAtATime() {
		// The second insert reuses user ID 7 with other details. The stored user keeps its first
		// username but takes the later full name and picture, and category 1 sees those values, so
		// the user is held once and linked twice.
		database.insertUsersIntoCategory(1, 7, "gus", "Gus", "first picture");
		database.insertUsersIntoCategory(2, 7, "renamed", "Gus Grey", "second picture");
		UsersInformationHolder gus = database.getCategorysUsers(1).get(0);
		assertEquals("gus", gus.getUsername());
		assertEquals("Gus Grey", gus.getUserFullName());
		assertEquals("second picture", gus.getUserProfilePicture());
		assertTrue(gus.isAdded());
		assertTrue(database.isInThisCategory(1, 7));

		database.removeUserFromCategory(1, 7);
		assertFalse(database.isInThisCategory(1, 7));
		assertTrue(database.getCategorysUsers(1).isEmpty());
		// getAllUsersInCategory reports user IDs, and removing the link to category 1 left the
		// link to category 2 in place.
		assertEquals(Arrays.asList(7), database.getAllUsersInCategory(2));
	}

	@Test
	public void aDeletedCategoryTakesItsLinksButNotItsUsers() {
		database.insertUsersIntoCategory(1, 7, "gus", "Gus", "picture");
		database.deleteCategory(1);
		assertEquals("Movies", database.getAllCategories().get(0).getCategoryName());
		assertTrue(database.getAllUsersInCategory(1).isEmpty());
		// With IDs 2 to 5 left after the deletion, the new category gets ID 6, so the freed ID 1
		// is not handed out again here.
		long tennis = database.insertNewCategory("Tennis", 6);
		assertEquals(6, tennis);
		// Linking user 7 again under another username still reads back gus, which shows the user
		// row outlived its deleted category.
		database.insertUsersIntoCategory((int) tennis, 7, "other name", "Gus", "picture");
		assertEquals("gus", database.getCategorysUsers(6).get(0).getUsername());
	}

	/**
	 * comments.count is 10 while data holds one entry, so the count can be told apart from the
	 * list length; there is no videos key, so this is a plain image.
	 */
	private static final String IMAGE = "{\"id\": \"m1\", \"type\": \"image\", \"link\": \"l\", \"created_time\": \"100\","
			+ " \"user_has_liked\": true, \"user\": {\"username\": \"ann\", \"profile_picture\": \"p\"},"
			+ " \"likes\": {\"count\": 2}, \"images\": {\"standard_resolution\": {\"url\": \"i\", \"height\": 640}},"
			+ " \"caption\": {\"text\": \"Lunch\"},"
			+ " \"comments\": {\"count\": 10, \"data\": [{\"from\": {\"username\": \"bob\"}, \"text\": \"Nice\"}]}}";

	private static PhotosInformationHolder photo(JSONObject json) throws JSONException {
		PhotosInformationHolder photo = new PhotosInformationHolder();
		photo.getNewPhotoFromJSONObject(json);
		return photo;
	}

	@Test
	public void aVideoPlaysFromVideosWithItsThumbnailFromImages() throws Exception {
		PhotosInformationHolder image = photo(new JSONObject(IMAGE));
		assertEquals("i", image.mediaUrl);
		assertNull(image.videoImageUrl);
		// For a video, mediaUrl and mediaHeight come from videos.standard_resolution (v and 480,
		// not the image's 640), and videoImageUrl comes from images.
		PhotosInformationHolder video = photo(new JSONObject(IMAGE).put("type", "video").put("videos",
				new JSONObject("{\"standard_resolution\": {\"url\": \"v\", \"height\": 480}}")));
		assertEquals("v", video.mediaUrl);
		assertEquals("i", video.videoImageUrl);
		assertEquals(480, video.mediaHeight);
	}

	@Test
	public void aJsonNullCaptionOrCaptionTextLeavesTheCaptionUnset() throws Exception {
		assertEquals("Lunch", photo(new JSONObject(IMAGE)).caption);
		assertNull(photo(new JSONObject(IMAGE).put("caption", JSONObject.NULL)).caption);
		assertNull(photo(new JSONObject(IMAGE).put("caption", new JSONObject().put("text", JSONObject.NULL))).caption);
	}

	@Test
	public void theCommentCountComesFromCountAndTheCommentsFromData() throws Exception {
		PhotosInformationHolder photo = photo(new JSONObject(IMAGE));
		assertEquals(10, photo.commentCount);
		assertEquals(1, photo.commentsList.size());
		assertEquals("bob", photo.commentsList.get(0).commentUsername);
		assertEquals("Nice", photo.commentsList.get(0).commentText);
		JSONObject uncommented = new JSONObject(IMAGE);
		// Without a comments key the list stays null rather than empty, so readers of commentsList
		// must check for null.
		uncommented.remove("comments");
		assertNull(photo(uncommented).commentsList);
	}

	@Test
	public void aMissingRequiredKeyThrows() throws Exception {
		JSONObject noUser = new JSONObject(IMAGE);
		noUser.remove("user");
		// fail() throws an AssertionError, which the JSONException catch does not take, so the
		// test fails if parsing succeeds.
		try {
			photo(noUser);
			fail();
		} catch (JSONException expected) {
		}
		CommentsInformationHolder comment = new CommentsInformationHolder();
		try {
			comment.getCommentsInformation(new JSONObject("{\"text\": \"Hi\", \"created_time\": \"5\", \"id\": \"c\"}"));
			fail();
		} catch (JSONException expected) {
		}
		// The failed parse had already set the text before it reached the missing from, so an
		// error leaves the holder half filled; the same holder then fills fully from a complete
		// comment.
		assertEquals("Hi", comment.commentText);
		assertNull(comment.commentUsername);
		comment.getCommentsInformation(new JSONObject("{\"text\": \"Hi\", \"created_time\": \"5\", \"id\": \"c\", "
				+ "\"from\": {\"username\": \"ann\", \"profile_picture\": \"p\", \"id\": \"2\", \"full_name\": \"Ann\"}}"));
		assertEquals("ann", comment.commentUsername);
		assertEquals("Ann", comment.commentUserFullname);
		assertEquals("2", comment.commentuserID);
	}

	@Test
	public void theRowAgesRoundDownWithStrictBoundaries() {
		PhotosListViewAdapter adapter = new PhotosListViewAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<PhotosInformationHolder>(), TOKEN, 320);
		// Each age pairs with the text at its index. A unit applies only past its boundary and
		// counts round down: 60 is 60s but 61 is 1m, 3600 is 60m but 3601 is 1h, 86401 is 1d,
		// 604801 is 1w, and a negative age gives now.
		long[] ages = { -1, 60, 61, 3600, 3601, 86400, 86401, 604800, 604801 };
		String[] texts = { "now", "60s", "1m", "60m", "1h", "24h", "1d", "7d", "1w" };
		for (int i = 0; i < ages.length; i++)
			assertEquals(texts[i], adapter.getPhotoCreationTime(ages[i]));
	}

	@Test
	public void theCommentAgesRoundDownAndPluraliseAboveOne() {
		// get() gives the activity without calling onCreate; only its age method is used.
		CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class).get();
		// Counts round down and take a plural above one: 7201 seconds is 2 hours, 172799 is still
		// 1 day, and 1209601 is 2 weeks.
		long[] ages = { 1, 2, 61, 3600, 3601, 7201, 172799, 604800, 604801, 1209601 };
		String[] texts = { "1 second ago", "2 seconds ago", "1 minute ago", "60 minutes ago", "1 hour ago",
				"2 hours ago", "1 day ago", "7 days ago", "1 week ago", "2 weeks ago" };
		for (int i = 0; i < ages.length; i++)
			assertEquals(texts[i], comments.getCreationTime(ages[i]));
	}
}
