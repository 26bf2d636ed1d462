/*
 * Lists the users who liked one Instagram post, given by the media_id extra, and lets the user
 * open any of them in Instagram. onCreate sends one likes request and attaches UsersListAdapter,
 * whose backing list is allUsers. The response handler fills allUsers and then calls
 * notifyDataSetChanged, so rows appear only once the answer has been handled. Tapping a picture or
 * username goes through gotoUserProfile, which asks for confirmation and opens the profile in the
 * Instagram app when it can handle the link, otherwise with a plain view intent.
 */
package com.example.instagory.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.instagory.R;
import com.example.instagory.holders.UsersInformationHolder;
import com.example.instagory.instegram.InstagramApp;
import com.example.instagory.utilities.DatabaseAdapter;
import com.example.instagory.utilities.RoundTransform;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListOfLikesActivity extends Activity{
	DatabaseAdapter databaseAdapter;
	FrameLayout loadingProgressBar;
	ListView usersListView;
	ArrayAdapter<UsersInformationHolder> usersAdapter;
	
	String mediaID;
	boolean isLoading = true;	
	String ACCESS_TOKEN;
	
	Context context;
	/**
	 * Shared by the response handler and the adapter: UsersListAdapter passes this list to
	 * ArrayAdapter, and getView reads it by position.
	 */
	List<UsersInformationHolder> allUsers = new ArrayList<UsersInformationHolder>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.users_listview_activity);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar);

		View actionBarView = actionBar.getCustomView();
		TextView actionBarTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		actionBarTitle.setText("Likes");
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/centabel.ttf");
		actionBarTitle.setTypeface(font, Typeface.BOLD);

		FrameLayout backButton = (FrameLayout) actionBarView.findViewById(R.id.menu_button);
		ImageView backButtonIcon = (ImageView) actionBarView.findViewById(R.id.menu_button_icon);
		backButtonIcon.setImageResource(R.drawable.back_icon);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		context = this;
		databaseAdapter = new DatabaseAdapter(this);
		Bundle b = getIntent().getExtras();
		ACCESS_TOKEN = b.getString("access_token");
		mediaID = b.getString("media_id");

		usersListView = (ListView) findViewById(R.id.list);
		loadingProgressBar = (FrameLayout) findViewById(R.id.loading_progress_bar);
		loadingProgressBar.setVisibility(View.VISIBLE);
		// Offline only shows a toast and hides the bar; the request below is still sent, and its
		// failure path hides the bar again and shows an error toast.
		if(!isNetworkAvailable()){
			Toast.makeText(getApplicationContext(), "No Internet Connection...", Toast.LENGTH_LONG).show();
			loadingProgressBar.setVisibility(View.GONE);
		}

		String MEDIA_LIKES_URL = InstagramApp.API_URL + "/v1/media/"+mediaID+"/likes?access_token="+ACCESS_TOKEN;
		rquestLikesListFromInstagram(MEDIA_LIKES_URL);

		//setup the users listview
		usersAdapter = new UsersListAdapter();
		usersAdapter.setNotifyOnChange(false);
		usersAdapter.addAll(allUsers);
		usersListView.setAdapter(usersAdapter);
	}
	private void rquestLikesListFromInstagram(String URL) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(URL,
				new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// A missing data array shows a toast and leaves the list as it is; the bar is
					// still hidden and the list refreshed below.
					JSONArray allLikesPeopleJSON = response.getJSONArray("data");
					for(int i=0; i < allLikesPeopleJSON.length(); i++){
						// A user missing id, username, full_name or profile_picture is skipped
						// with a toast, and the others are kept.
						try{
							JSONObject likesJSONObject = allLikesPeopleJSON.getJSONObject(i);
							int userID = likesJSONObject.getInt("id");
							String username = likesJSONObject.getString("username");
							String userFullname = likesJSONObject.getString("full_name");
							String userProfilePictureURL = likesJSONObject.getString("profile_picture");
							allUsers.add(new UsersInformationHolder(userID, username, userFullname, userProfilePictureURL, false));
						}catch(JSONException e){
							e.printStackTrace();
							Toast.makeText(ListOfLikesActivity.this, "Error in parsing data...", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e1) {
					Toast.makeText(ListOfLikesActivity.this, "Error in parsing data...", Toast.LENGTH_SHORT).show();
					e1.printStackTrace();
				}
				loadingProgressBar.setVisibility(View.GONE);
				usersAdapter.notifyDataSetChanged();
				isLoading = false;
				// Selects the last row, which moves the list to the end of the likes.
				usersListView.setSelection(usersListView.getCount()-1);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable,
						errorResponse);
				isLoading = false;
				loadingProgressBar.setVisibility(View.GONE);
				Toast.makeText(ListOfLikesActivity.this, "Error in downloading data...", Toast.LENGTH_SHORT).show();
			}

			// A body that is not JSON, such as a server's error page, fails the same way.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}
	/**
	 * Rows are reused through convertView, and getView resets every field on a reused row, both
	 * click listeners included, for the new position.
	 */
	private class UsersListAdapter extends ArrayAdapter<UsersInformationHolder>{
		public UsersListAdapter(){
			super(ListOfLikesActivity.this, R.layout.users_listview_items, allUsers);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if(itemView == null){
				itemView = getLayoutInflater().inflate(R.layout.users_listview_items, parent, false);
			}
			
			UsersInformationHolder currentuser = allUsers.get(position);
			
			final String username = currentuser.getUsername();
			String userFullname = currentuser.getUserFullName();
			String userPicture = currentuser.getUserProfilePicture();
			
			ImageView userProfilePicture = (ImageView) itemView.findViewById(R.id.user_icon);
			// Picasso loads the profile picture asynchronously, applies RoundTransform and shows
			// error_icon if the load fails.
			Picasso.with(getContext()).load(userPicture).error(R.drawable.error_icon).transform(new RoundTransform()).into(userProfilePicture);
			
			TextView usernameTxt = (TextView) itemView.findViewById(R.id.username);
			usernameTxt.setText(username);
			
			TextView userFullNameTxt = (TextView) itemView.findViewById(R.id.user_fullname);
			userFullNameTxt.setText(userFullname);
			
			FrameLayout addToCategoryButton = (FrameLayout) itemView.findViewById(R.id.add_to_category);
			// The row layout has an add-to-category button that this screen always hides.
			addToCategoryButton.setVisibility(View.GONE);
			
			userProfilePicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ListOfLikesActivity.this.gotoUserProfile(username);
				}
			});
			usernameTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ListOfLikesActivity.this.gotoUserProfile(username);
				}
			});
			
			return itemView;
		}
	}
	/**
	 * Shows a confirmation dialog whose No button only dismisses it. Yes first tries a profile
	 * link restricted to the Instagram app package, and when no activity resolves that intent it
	 * opens the web profile with a plain view intent.
	 */
	private void gotoUserProfile(final String username) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Do you want to open "+username+"'s profile in Instagram?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("http://instagram.com/_u/"+username);
				Intent instagram = new Intent(Intent.ACTION_VIEW, uri);
				instagram.setPackage("com.instagram.android");
				if(isInstagramAvailable(instagram)){
					context.startActivity(instagram);
				}else{
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/"+username)));
				}
			}
		}).
		setNegativeButton("No", null)
		.show();
	}
	/**
	 * True when at least one activity matches with MATCH_DEFAULT_ONLY, the flag that applies to
	 * the implicit intents startActivity resolves.
	 */
	private boolean isInstagramAvailable(Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null ?  activeNetworkInfo.isConnected() : false;
	}
	/**
	 * finish() runs first, and super's default handling also finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
}
