/*
 * Checks the screens of one category: its feed of members' photos, the text shown when it has no
 * members, and two pairs of screens for editing members. The @Before method stores ann (2) and bob
 * (3) in category 1, so each test starts with a Family category of two. family() opens that
 * category with its extras. icon() reads a user row's add or remove image, and title() reads the
 * action bar title.
 */
package com.example.instagory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.instagory.activities.AddNewPeopleToCategoryActivity;
import com.example.instagory.activities.DisplayCategoryActivity;
import com.example.instagory.activities.ListOfUsersInCategoryActivity;
import com.example.instagory.activities.MainPhotosListViewActivity;
import com.example.instagory.activities.UsersCategoryAndFollowing;
import com.example.instagory.utilities.DatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CategoryFeedTest extends AppTest {

	private DatabaseAdapter database;

	@Before
	public void membersOfFamily() {
		database = new DatabaseAdapter(RuntimeEnvironment.getApplication());
		// Ids 2 and 3 are ann and bob in the served data, whose posts this category's feed must
		// show.
		database.insertUsersIntoCategory(1, 2, "ann", "Ann Lee", "picture of ann");
		database.insertUsersIntoCategory(1, 3, "bob", "Bob Stone", "picture of bob");
	}

	private static DisplayCategoryActivity family() {
		return start(DisplayCategoryActivity.class, "category_id", 1, "category_name", "Family", "category_icon",
				R.drawable.selector_family_icon, "access_token", TOKEN);
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.add_to_category_icon)).getDrawable()).getCreatedFromResId();
	}

	private static String title(Activity activity) {
		return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText()
				.toString();
	}

	@Test
	public void aCategoryShowsItsMembersPhotosNewestFirstAndPagesOn() throws Exception {
		// ann has seven posts, two more than a page; bob has one.
		serveWith("{\"id\": \"a1\", \"user\": 2, \"caption\": \"1\", \"age\": 21000}",
				"{\"id\": \"a2\", \"user\": 2, \"caption\": \"2\", \"age\": 22000}",
				"{\"id\": \"a3\", \"user\": 2, \"caption\": \"3\", \"age\": 23000}",
				"{\"id\": \"a4\", \"user\": 2, \"caption\": \"4\", \"age\": 24000}",
				"{\"id\": \"a5\", \"user\": 2, \"caption\": \"5\", \"age\": 25000}");
		// The category is opened from the drawer, not directly, to check that the click passes the
		// category's icon resource on the intent.
		MainPhotosListViewActivity feed = start(MainPhotosListViewActivity.class, "access_token", TOKEN);
		ListView categories = feed.findViewById(R.id.categories_listview);
		categories.performItemClick(row(categories, 5, 0), 0, 0);
		Intent intent = shadowOf(feed).getNextStartedActivity();
		assertEquals(R.drawable.selector_family_icon, intent.getIntExtra("category_icon", 0));
		Activity category = follow(intent);
		assertEquals("Family", title(category));

		ListView list = category.findViewById(R.id.photos_listview);
		// Rows come newest first across both members: Lunch at 10900 s, then bob's m2 at 20000 s
		// with its null caption shown empty, then a1 to a4 at 21000 to 24000 s. So row 1 is bob's.
		String[] captions = { "Lunch", "", "1", "2", "3", "4" };
		for (int i = 0; i < captions.length; i++)
			assertEquals(captions[i], text(row(list, 6, i), R.id.tvCaption));
		assertEquals("bob", text(row(list, 6, 1), R.id.usernameInHeader));
		assertEquals(View.GONE, category.findViewById(R.id.loading_progress_bar).getVisibility());

		// Only ann has a next page; the batch of her one request is merged on its own.
		scrollToEnd(list);
		// After the drag, a5 at 25000 s and Beach at 2000000 s follow as rows 6 and 7, and the
		// loading bar is hidden again.
		assertEquals("5", text(row(list, 8, 6), R.id.tvCaption));
		assertEquals("Beach", text(row(list, 8, 7), R.id.tvCaption));
		assertEquals(View.GONE, category.findViewById(R.id.loading_progress_bar).getVisibility());
	}

	@Test
	public void anEmptyCategoryShowsItsNoPostsText() {
		// Category 2 has no members stored, so the no posts text shows; this start leaves out the
		// category_icon extra.
		Activity movies = start(DisplayCategoryActivity.class, "category_id", 2, "category_name", "Movies",
				"access_token", TOKEN);
		assertEquals(View.VISIBLE, movies.findViewById(R.id.nopoststext).getVisibility());
	}

	@Test
	public void theMembersTabsRemoveAndAddPeopleAndBackReopensTheCategory() throws Exception {
		DisplayCategoryActivity category = family();
		// The right action bar button opens the members screen, which first lists the stored
		// members, ann then bob, each with the remove icon.
		category.getActionBar().getCustomView().findViewById(R.id.right_button).performClick();
		UsersCategoryAndFollowing members = (UsersCategoryAndFollowing) follow(
				shadowOf(category).getNextStartedActivity());

		ListView list = members.findViewById(R.id.list);
		assertEquals("ann", text(row(list, 2, 0), R.id.username));
		assertEquals(R.drawable.icon_remove_user, icon(row(list, 2, 1)));
		row(list, 2, 0).findViewById(R.id.add_to_category).performClick();
		assertEquals("Remove from Family", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Confirming deletes ann from storage and from the list, leaving bob at row 0. Removing
		// him too empties the list and shows the message text.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(database.isInThisCategory(1, 2));
		assertEquals("bob", text(row(list, 1, 0), R.id.username));
		row(list, 1, 0).findViewById(R.id.add_to_category).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, members.findViewById(R.id.message_text).getVisibility());

		// The Following tab is a fragment. Idling the main looper lets its committed transaction
		// run before the list is read.
		members.findViewById(R.id.users_following_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Following", title(members));
		ListView following = members.findViewById(R.id.list);
		scrollToEnd(following);
		View eve = row(following, 5, 4);
		assertEquals("Eve Cho", text(eve, R.id.user_fullname));
		assertEquals(R.drawable.icon_add_user, icon(eve));
		// On this tab a tap adds or removes at once, with no dialog, and flips the row's icon
		// between the add and remove images.
		eve.findViewById(R.id.add_to_category).performClick();
		assertTrue(database.isInThisCategory(1, 6));
		assertEquals(R.drawable.icon_remove_user, icon(eve));
		eve.findViewById(R.id.add_to_category).performClick();
		assertFalse(database.isInThisCategory(1, 6));
		// ann was removed above, so tapping her row adds her back as the only stored member.
		row(following, 5, 0).findViewById(R.id.add_to_category).performClick();
		assertEquals("ann", database.getCategorysUsers(1).get(0).getUsername());

		// The menu button starts a fresh DisplayCategoryActivity with the same category id and
		// token, and finishes the category screen opened first.
		members.getActionBar().getCustomView().findViewById(R.id.menu_button).performClick();
		Intent fresh = shadowOf(members).getNextStartedActivity();
		assertEquals(DisplayCategoryActivity.class.getName(), fresh.getComponent().getClassName());
		assertEquals(1, fresh.getIntExtra("category_id", 0));
		assertEquals(TOKEN, fresh.getStringExtra("access_token"));
		assertTrue(category.isFinishing());
	}

	@Test
	public void theOlderMemberScreensRemoveAddAndReopenTheList() throws Exception {
		DisplayCategoryActivity category = family();
		ListOfUsersInCategoryActivity members = start(ListOfUsersInCategoryActivity.class, "category_id", 1,
				"category_name", "Family", "access_token", TOKEN);
		ListView list = members.findViewById(R.id.list);
		row(list, 2, 0).findViewById(R.id.add_to_category).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(database.isInThisCategory(1, 2));
		assertEquals("bob", text(row(list, 1, 0), R.id.username));

		// In the older pair of screens, the right button opens AddNewPeopleToCategoryActivity.
		// There bob, still a member, shows the remove icon at row 1, and one tap adds cleo at row
		// 2.
		members.getActionBar().getCustomView().findViewById(R.id.right_button).performClick();
		AddNewPeopleToCategoryActivity add = (AddNewPeopleToCategoryActivity) follow(
				shadowOf(members).getNextStartedActivity());
		ListView following = add.findViewById(R.id.list);
		assertEquals(R.drawable.icon_remove_user, icon(row(following, 3, 1)));
		View cleo = row(following, 3, 2);
		cleo.findViewById(R.id.add_to_category).performClick();
		assertTrue(database.isInThisCategory(1, 4));
		scrollToEnd(following);
		assertEquals("dan", text(row(following, 5, 3), R.id.username));

		// Its right button reopens the member list with is_changed set and finishes the old list.
		// The new list shows cleo after bob.
		add.getActionBar().getCustomView().findViewById(R.id.right_button).performClick();
		Intent again = shadowOf(add).getNextStartedActivity();
		assertTrue(again.getBooleanExtra("is_changed", false));
		assertTrue(members.isFinishing());
		ListOfUsersInCategoryActivity fresh = (ListOfUsersInCategoryActivity) follow(again);
		ListView freshList = fresh.findViewById(R.id.list);
		assertEquals("cleo", text(row(freshList, 2, 1), R.id.username));

		// Back from the reopened list starts DisplayCategoryActivity and finishes the category
		// screen started at the top of the test.
		fresh.onBackPressed();
		assertEquals(DisplayCategoryActivity.class.getName(),
				shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
		assertTrue(category.isFinishing());
	}
}
