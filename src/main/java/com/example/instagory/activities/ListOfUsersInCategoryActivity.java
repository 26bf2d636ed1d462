/*
 * Shows the users stored locally under one category, read through DatabaseAdapter with the
 * category id, name and access token taken from the launching intent. Each row loads a rounded
 * profile picture with Picasso. Each row also has a button that, after a confirmation dialog,
 * deletes the user from the category in the database and from the visible list. Any deletion sets
 * isChanged, and leaving the screen then replaces the open DisplayCategoryActivity with a fresh
 * one carrying the same extras. The action bar's right button opens AddNewPeopleToCategoryActivity
 * for the same category.
 */
package com.example.instagory.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.instagory.R;
import com.example.instagory.holders.UsersInformationHolder;
import com.example.instagory.utilities.DatabaseAdapter;
import com.example.instagory.utilities.RoundTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ListOfUsersInCategoryActivity extends Activity {

	public static ListOfUsersInCategoryActivity listOfUsersInCategoryActivity = null;
	String ACCESS_TOKEN;
	int categoryID;
	String categoryName;
	/**
	 * Becomes true after a removal here, or may already arrive true through the "is_changed"
	 * extra; it decides whether leaving this screen rebuilds the category screen.
	 */
	boolean isChanged = false;
	ListView usersListView;
	ArrayAdapter<UsersInformationHolder> usersAdapter;
	/**
	 * Backing list of the adapter: ArrayAdapter keeps this list as its own storage, so removing
	 * through the adapter also removes from allUsers and row positions stay in step with it.
	 */
	private List<UsersInformationHolder> allUsers = new ArrayList<UsersInformationHolder>();
	DatabaseAdapter databaseAdapter;
	/**
	 * Set only when there are users; it is read only by the removal dialog, which can only be
	 * opened from a row in that case.
	 */
	Context context;
	TextView noPeople;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.users_listview_activity);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar);
		View view = actionBar.getCustomView();
		TextView title = (TextView) view.findViewById(R.id.actionbar_title);
		title.setText("PEOPLE IN CATEGORY");
		FrameLayout backButton = (FrameLayout) view.findViewById(R.id.menu_button);
		final ImageView backButtonIcon = (ImageView) view.findViewById(R.id.menu_button_icon);
		FrameLayout followingUsersListButton = (FrameLayout) view.findViewById(R.id.right_button);
		final ImageView followingUsersListButtonIcon = (ImageView) view.findViewById(R.id.right_button_icon);
		
		backButtonIcon.setImageResource(R.drawable.back_icon);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(isChanged){
					// Reopen the category screen so it reflects the removed users
					Intent displayCategoryIntent = new Intent(ListOfUsersInCategoryActivity.this, DisplayCategoryActivity.class);
					displayCategoryIntent.putExtra("category_id", categoryID);
					displayCategoryIntent.putExtra("category_name", categoryName);
					displayCategoryIntent.putExtra("access_token",ACCESS_TOKEN);
					// Finishes the existing category screen through its static reference before
					// starting the new one, so the old copy is not left behind the new one.
					DisplayCategoryActivity.displayCategoryActivity.finish();
					startActivity(displayCategoryIntent);
					finish();
				}else{
					finish();
				}
			}
		});

        followingUsersListButton.setVisibility(View.VISIBLE);
		followingUsersListButtonIcon.setImageResource(R.drawable.following_people);
		followingUsersListButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ListOfUsersInCategoryActivity.this, AddNewPeopleToCategoryActivity.class);
				intent.putExtra("category_id", categoryID);
				intent.putExtra("category_name", categoryName);
				intent.putExtra("access_token",ACCESS_TOKEN);
				startActivity(intent);
			}
		});
		
		listOfUsersInCategoryActivity = ListOfUsersInCategoryActivity.this;

		// getExtras() must not be null, so this activity needs a launching intent carrying the
		// category extras; the click listeners above only read these fields later, once they are
		// filled.
		Bundle extras = getIntent().getExtras();
		categoryID = extras.getInt("category_id");
		categoryName = extras.getString("category_name");
		ACCESS_TOKEN = extras.getString("access_token");
		isChanged = extras.getBoolean("is_changed", false);
		getActionBar().setTitle("List of people");

		databaseAdapter = new DatabaseAdapter(ListOfUsersInCategoryActivity.this);
		allUsers = databaseAdapter.getCategorysUsers(categoryID);
		noPeople = (TextView)findViewById(R.id.message_text);

		// With no users the list and adapter are never set up, and only the empty message is
		// shown.
		if (allUsers.size() == 0) {
			noPeople.setVisibility(View.VISIBLE);
		} else {

			context = ListOfUsersInCategoryActivity.this;
			usersListView = (ListView) findViewById(R.id.list);
			usersAdapter = new UsersListAdapter();
			usersListView.setAdapter(usersAdapter);
		}

	}
	
	@Override
	public void onBackPressed() {
		// Same rebuild-or-finish logic as the action bar back button.
		if(isChanged){
			Intent displayCategoryIntent = new Intent(ListOfUsersInCategoryActivity.this, DisplayCategoryActivity.class);
			displayCategoryIntent.putExtra("category_id", categoryID);
			displayCategoryIntent.putExtra("category_name", categoryName);
			displayCategoryIntent.putExtra("access_token",ACCESS_TOKEN);
			DisplayCategoryActivity.displayCategoryActivity.finish();
			startActivity(displayCategoryIntent);
			finish();
		}else{
			finish();
		}
		super.onBackPressed();
	}

	/**
	 * Row adapter over allUsers; each row shows the picture, username and full name, plus a button
	 * that removes the user after confirmation.
	 */
	private class UsersListAdapter extends ArrayAdapter<UsersInformationHolder> {
		public UsersListAdapter() {
			super(ListOfUsersInCategoryActivity.this, R.layout.users_listview_items, allUsers);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the ListView supplies one, inflating a new row only when
			// convertView is null.
			View itemView = convertView;
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(R.layout.users_listview_items, parent, false);
			}
			
			// position is final because the dialog's callback runs later and uses it to find the
			// entry to remove.
			final UsersInformationHolder currentuser = allUsers.get(position);
			final int userID = currentuser.getUserID();
			final String username = currentuser.getUsername();
			String userFullname = currentuser.getUserFullName();
			String userPicture = currentuser.getUserProfilePicture();
			
			ImageView userProfilePicture = (ImageView)itemView.findViewById(R.id.user_icon);
			// Loads the picture asynchronously, shows error_icon if the load fails, and shapes it
			// through RoundTransform.
			Picasso.with(getContext()).load(userPicture).error(R.drawable.error_icon).transform(new RoundTransform()).into(userProfilePicture);
			
			TextView usernameTxt = (TextView)itemView.findViewById(R.id.username);
			usernameTxt.setText(username);
			
			TextView userFullNameTxt = (TextView)itemView.findViewById(R.id.user_fullname);
			userFullNameTxt.setText(userFullname);
			
			FrameLayout addToCategoryButton = (FrameLayout)itemView.findViewById(R.id.add_to_category);
			final ImageView addToCategoryIcon = (ImageView)itemView.findViewById(R.id.add_to_category_icon);
			addToCategoryButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle("Remove from "+categoryName)
					.setMessage("Are you sure you want to remove " + username + "?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							databaseAdapter.removeUserFromCategory(categoryID, userID);
							// Removing through the adapter shrinks the shared allUsers list and
							// the displayed rows together; for example, removing position 1 of 3
							// leaves 2 rows, and the old position 2 becomes 1.
							usersAdapter.remove(allUsers.get(position));
							usersAdapter.notifyDataSetChanged();
							// When the last user is removed, the empty message is shown.
							if(usersAdapter.getCount() == 0){
								noPeople.setVisibility(View.VISIBLE);
							}
							isChanged = true;
						}
					}).setNegativeButton("No", null).show();
				}
			});
			
			// Queries the database each time a row is bound, to pick the remove or the add icon.
			boolean existsInCategory = databaseAdapter.isInThisCategory(categoryID, userID);

			if (existsInCategory) {
				addToCategoryIcon.setImageResource(R.drawable.icon_remove_user);
			} else {
				addToCategoryIcon.setImageResource(R.drawable.icon_add_user);
			}
			
			
			return itemView;
		}
	}

}
