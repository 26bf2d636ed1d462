/*
 * Checks the category drawer of the photo feed screen: the five predefined categories with their
 * icons, the add dialog that stores a new category, delete mode with its confirm dialog, and log
 * out. The @Before method starts a fresh feed with the test token. The tests read stored
 * categories straight from DatabaseAdapter and compare them with what the list shows.
 */
package com.example.instagory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.instagory.activities.MainActivity;
import com.example.instagory.activities.MainPhotosListViewActivity;
import com.example.instagory.holders.CategoriesInformationHolder;
import com.example.instagory.utilities.DatabaseAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CategoriesTest extends AppTest {

	private MainPhotosListViewActivity feed;
	private ListView categories;

	@Before
	public void openFeed() {
		feed = start(MainPhotosListViewActivity.class, "access_token", TOKEN);
		categories = feed.findViewById(R.id.categories_listview);
	}

	/**
	 * Opens a new DatabaseAdapter on each call, so every call reads the categories stored at that
	 * moment.
	 */
	private static List<CategoriesInformationHolder> stored() {
		return new DatabaseAdapter(RuntimeEnvironment.getApplication()).getAllCategories();
	}

	@Test
	public void theMenuButtonOpensTheDrawerWithThePredefinedCategories() throws Exception {
		DrawerLayout drawer = feed.findViewById(R.id.main_layout);
		View slidingMenu = feed.findViewById(R.id.sliding_menu);
		feed.getActionBar().getCustomView().findViewById(R.id.menu_button).performClick();
		// The drawer slides on as frames are drawn; each frame first asks it to compute its scroll.
		waitFor(() -> {
			drawer.computeScroll();
			return drawer.isDrawerOpen(slidingMenu);
		});

		// Index i of each array is the expected name and icon of row i. All five rows fit in the
		// 20000 px layout that row() uses.
		String[] names = { "Family", "Movies", "Music", "Foods", "Shops" };
		int[] icons = { R.drawable.selector_family_icon, R.drawable.selector_movies_icon,
				R.drawable.selector_music_icon, R.drawable.selector_restaurant_icon, R.drawable.selector_shopping_icon };
		assertEquals(5, categories.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			View row = row(categories, 5, i);
			assertEquals(names[i], text(row, R.id.category_name));
			ImageView icon = row.findViewById(R.id.category_icon);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(View.GONE, row.findViewById(R.id.delete_button).getVisibility());
		}
	}

	@Test
	public void theAddDialogSavesANamedCategoryWithItsIconAndKeepsAnEmptyOne() throws Exception {
		feed.findViewById(R.id.add_new_category).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = dialog.findViewById(R.id.category_title);
		Spinner icon = dialog.findViewById(R.id.category_icon);
		// Seven icons are on offer while only five categories are predefined. Index 6, picked
		// below, comes back as the tennis icon.
		assertEquals(7, icon.getAdapter().getCount());

		// Saving with the name left empty keeps the dialog open and stores nothing, so the count
		// stays at the five predefined categories.
		dialog.findViewById(R.id.save_button).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(5, stored().size());

		name.setText("Tennis");
		icon.setSelection(6);
		dialog.findViewById(R.id.save_button).performClick();
		assertFalse(dialog.isShowing());
		// The new category is appended after the five predefined ones, at index 5. Its icon is
		// stored as spinner position 6, not as a drawable id.
		CategoriesInformationHolder saved = stored().get(5);
		assertEquals("Tennis", saved.getCategoryName());
		assertEquals(6, saved.getCategoryIcon());
		View row = row(categories, 6, 5);
		assertEquals("Tennis", text(row, R.id.category_name));
		assertEquals(R.drawable.selector_tennis_icon,
				shadowOf(((ImageView) row.findViewById(R.id.category_icon)).getDrawable()).getCreatedFromResId());

		// Cancel closes a second dialog without saving, so six stay stored.
		feed.findViewById(R.id.add_new_category).performClick();
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		cancelled.findViewById(R.id.cancel_button).performClick();
		assertFalse(cancelled.isShowing());
		assertEquals(6, stored().size());
	}

	@Test
	public void deleteModeShowsTheRowButtonsAndYesRemovesTheCategory() throws Exception {
		View deleteButton = feed.findViewById(R.id.delete_category_button);
		deleteButton.performClick();
		// Delete mode shows by painting the toggle button in the pressed colour, read back here as
		// a ColorDrawable.
		assertEquals(feed.getResources().getColor(R.color.colorPressedButton),
				((ColorDrawable) deleteButton.getBackground()).getColor());
		View movies = row(categories, 5, 1);
		assertEquals(View.VISIBLE, movies.findViewById(R.id.delete_button).getVisibility());

		movies.findViewById(R.id.delete_button).performClick();
		assertEquals("Are you sure you want to delete Movies?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Confirming removes Movies from storage and from the list together, and Music moves up
		// from index 2 to index 1 in both.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, stored().size());
		assertEquals("Music", stored().get(1).getCategoryName());
		assertEquals(4, categories.getAdapter().getCount());
		assertEquals("Music", text(row(categories, 4, 1), R.id.category_name));

		// A second tap on the toggle leaves delete mode and hides the row buttons again.
		deleteButton.performClick();
		assertEquals(View.GONE, row(categories, 4, 1).findViewById(R.id.delete_button).getVisibility());
	}

	@Test
	public void logOutAsksThenForgetsTheTokenAndShowsTheLoginScreen() {
		Context app = RuntimeEnvironment.getApplication();
		// The token is saved first in the app's preference file, so the test can see log out
		// remove it.
		app.getSharedPreferences("Instagory_Preferences", Context.MODE_PRIVATE).edit()
				.putString("access_token", TOKEN).commit();
		feed.findViewById(R.id.logout).performClick();
		assertEquals("Are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertNull(app.getSharedPreferences("Instagory_Preferences", Context.MODE_PRIVATE)
				.getString("access_token", null));
		// Log out starts MainActivity and finishes the feed, and following that intent shows the
		// login button.
		Intent login = shadowOf(feed).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(feed.isFinishing());
		assertEquals(View.VISIBLE, follow(login).findViewById(R.id.login).getVisibility());
	}
}
