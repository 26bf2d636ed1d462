/*
 * Shows one of two fragments, users in a category or users being followed, in a single holder
 * under a custom action bar, switched by two tab-like FrameLayouts. The category id, name and
 * access token arrive as intent extras in onCreate and are kept so they can be handed back later.
 * A static flag, raised from elsewhere through setIsChanged, decides what both the back key and
 * the action-bar back icon do. When it is raised, they finish the existing
 * DisplayCategoryActivity, start a new one with the same extras and close this screen; otherwise
 * they only close this screen.
 */
package com.example.instagory.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.instagory.R;
import com.example.instagory.UsersFollowingFragment;
import com.example.instagory.UsersInCategoryFragment;
import com.example.instagory.utilities.DatabaseAdapter;

public class UsersCategoryAndFollowing extends Activity {

	/**
	 * Static, so it is shared across instances and can be raised through setIsChanged without a
	 * reference to this activity; nothing here sets it back to false.
	 */
	static boolean isChanged = false;
	Context context;
	int categoryID;
	/**
	 * Read from the starting intent in onCreate and passed back unchanged when
	 * DisplayCategoryActivity is relaunched.
	 */
	String ACCESS_TOKEN, categoryName;
	FrameLayout usersInCategoryButton, usersFolloingButton;
	ImageView usersInCategoryIcon, usersFolloingIcon;
	DatabaseAdapter databaseAdapter;
	TextView actionBarTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.users_category_following_activity);
		// setting actionbar content 
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar);
		View actionBarView = actionBar.getCustomView();
		actionBarTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		// Matches the fragment loaded by default at the end of onCreate.
		actionBarTitle.setText("Users In Category");
		actionBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/centabel.ttf"), Typeface.BOLD);
		FrameLayout backButton = (FrameLayout) actionBarView.findViewById(R.id.menu_button);
		ImageView backButtonIcon = (ImageView) actionBarView.findViewById(R.id.menu_button_icon);
		backButtonIcon.setImageResource(R.drawable.back_icon);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a change, the old DisplayCategoryActivity is finished through its static
				// field and a fresh one is started, so the screen beneath is rebuilt with current
				// data; without a change this screen simply closes.
				if (isChanged) {
					Intent intent = new Intent(UsersCategoryAndFollowing.this, DisplayCategoryActivity.class);
					intent.putExtra("category_id", categoryID);
					intent.putExtra("category_name", categoryName);
					intent.putExtra("access_token", ACCESS_TOKEN);
					DisplayCategoryActivity.displayCategoryActivity.finish();
					startActivity(intent);
					finish();
				} else
					finish();
			}
		});
		// end of setting actionbar content

		// checking if there is an internet connection
		if (!isNetworkAvailable()) {
			// Only a warning: the extras are still read and the first fragment is still loaded
			// when offline.
			Toast.makeText(getApplicationContext(), "No Internet Connection...", Toast.LENGTH_LONG).show();
		}

		// getting information from previous activity
		Bundle b = getIntent().getExtras();
		// getExtras returns null when the intent carries no extras, so the caller must always
		// supply them; a missing "category_id" key reads as 0.
		categoryID = b.getInt("category_id");
		categoryName = b.getString("category_name");
		ACCESS_TOKEN = b.getString("access_token");

		usersInCategoryButton = (FrameLayout) findViewById(R.id.users_category_button);
		usersFolloingButton = (FrameLayout) findViewById(R.id.users_following_button);
		usersInCategoryIcon = (ImageView) findViewById(R.id.users_category_icon);
		usersFolloingIcon = (ImageView) findViewById(R.id.users_following_icon);

		// setting content of fragments holder on click on one of the two FrameLayouts
		usersInCategoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionBarTitle.setText("Users In Category");
				usersInCategoryButton.setBackgroundColor(getResources().getColor(R.color.colorUsername));
				usersFolloingButton.setBackgroundColor(getResources().getColor(R.color.colorWhite));
				usersInCategoryIcon.setImageResource(R.drawable.icon_users_category_selected);
				usersFolloingIcon.setImageResource(R.drawable.icon_users_following_nonselected);
				getFragmentManager().beginTransaction()
						.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
						.replace(R.id.fragments_holder, new UsersInCategoryFragment()).commit();
			}
		});
		usersFolloingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionBarTitle.setText("Following");
				usersInCategoryButton.setBackgroundColor(getResources().getColor(R.color.colorWhite));
				usersFolloingButton.setBackgroundColor(getResources().getColor(R.color.colorUsername));
				usersInCategoryIcon.setImageResource(R.drawable.icon_users_category_nonselected);
				usersFolloingIcon.setImageResource(R.drawable.icon_users_following_selected);
				getFragmentManager().beginTransaction()
						.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
						.replace(R.id.fragments_holder, new UsersFollowingFragment()).commit();
			}
		});

		// initialzing the first fragment on start
		getFragmentManager().beginTransaction()
				.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
				.replace(R.id.fragments_holder, new UsersInCategoryFragment()).commit();
	}

	// static function to indicate that something changed
	public static void setIsChanged() {
		isChanged = true;
	}

	// to control that when the back button is clicked, if something changed, we should return to a fresh DisplayCategoryActivity
	@Override
	public void onBackPressed() {
		// Same relaunch logic as the action-bar back icon, so both ways of leaving behave alike.
		if (isChanged) {
			Intent intent = new Intent(this, DisplayCategoryActivity.class);
			intent.putExtra("category_id", categoryID);
			intent.putExtra("category_name", categoryName);
			intent.putExtra("access_token", ACCESS_TOKEN);
			DisplayCategoryActivity.displayCategoryActivity.finish();
			startActivity(intent);
			finish();
		} else
			finish();
		super.onBackPressed();
	}

	// function to know if the device is connected or not to the internet
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that case counts as not
		// connected.
		return activeNetworkInfo != null ? activeNetworkInfo.isConnected() : false;
	}
}
