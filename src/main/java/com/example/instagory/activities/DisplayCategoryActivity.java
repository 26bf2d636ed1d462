/*
 * Shows a feed of recent Instagram posts from the users stored under one category, fetched in
 * pages and merged newest first within each page. onCreate reads the category and token from the
 * intent and asks DatabaseAdapter for the category's user IDs. It then sends one recent-media
 * request per user through rquestPhotosFromInstagram. Each response stores that user's next page
 * URL in nextURLsList and its posts in tempPhotosInformationHolder; once every user has answered,
 * sortPhotosByDateAndNotifyAdapter moves the batch into the list the adapter shows. The scroll
 * listener starts and pauses videos in the top two rows and, at the bottom of the list, sends the
 * stored next-page URLs as a new batch.
 */
package com.example.instagory.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.example.instagory.R;
import com.example.instagory.adapters.PhotosListViewAdapter;
import com.example.instagory.holders.PhotosInformationHolder;
import com.example.instagory.instegram.InstagramApp;
import com.example.instagory.utilities.DatabaseAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayCategoryActivity extends Activity{
	Typeface font;
	int categoryID;
	String categoryName;
	int categoryIcon;
	String ACCESS_TOKEN;
	DatabaseAdapter databaseAdapter;
	FrameLayout loadingProgressBar;
	
	/**
	 * Set to the instance being created in onCreate; nothing in this class clears it.
	 */
	public static DisplayCategoryActivity displayCategoryActivity = null;
	
	/**
	 * Filled by responses in the current batch; the scroll listener swaps it for an empty list
	 * before sending its URLs, so each stored URL is requested once.
	 */
	private ArrayList<String> nextURLsList;	//this arraylist will store the next urls for pagination
	private ArrayList<Integer> allUsersInCategory;

	private PhotosListViewAdapter photosAdapter;
	/**
	 * This same list is the one the adapter displays, so it is only appended to, and
	 * notifyDataSetChanged follows each append.
	 */
	private ArrayList<PhotosInformationHolder> photosInformationHolder;	//storing all the photos that will be displayed in the listview
	private ArrayList<PhotosInformationHolder> tempPhotosInformationHolder;	//photos downloaded in the current batch, waiting to be sorted and added to the listview

	int loadedPhotos = 0;
	
	/**
	 * Counts answered requests, failures included, in the current batch, plus the users who have
	 * no request in it. The batch is complete once this reaches the number of users in the
	 * category, and it is then reset to 0.
	 */
	int doneLoadingUserPhotos = 0;
	/**
	 * Starts true so the scroll listener cannot ask for more pages before the first batch has
	 * finished; the batch-complete branches and sortPhotosByDateAndNotifyAdapter set it false.
	 */
	boolean isLoading = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_category_activity);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar);
		
		displayCategoryActivity = this;
		Bundle b = getIntent().getExtras();
		categoryID = b.getInt("category_id");
		categoryName = b.getString("category_name");
		categoryIcon = b.getInt("category_icon");
		ACCESS_TOKEN = b.getString("access_token");
		
		font = Typeface.createFromAsset(getAssets(), "fonts/centabel.ttf");
		
		View actionBarView = actionBar.getCustomView();
		TextView actionBarTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		actionBarTitle.setText(categoryName);
		actionBarTitle.setTypeface(font, Typeface.BOLD);
		
		ImageView actionBarIcon = (ImageView) actionBarView.findViewById(R.id.actionbar_icon);
		actionBarIcon.setImageResource(categoryIcon);
		actionBarIcon.setVisibility(View.VISIBLE);
		
		FrameLayout backButton = (FrameLayout) actionBarView.findViewById(R.id.menu_button);
		ImageView backButtonIcon = (ImageView) actionBarView.findViewById(R.id.menu_button_icon);
		FrameLayout listOfUsersButton = (FrameLayout) actionBarView.findViewById(R.id.right_button);
		ImageView listOfUsersButtonIcon = (ImageView) actionBarView.findViewById(R.id.right_button_icon);
		
		backButtonIcon.setImageResource(R.drawable.back_icon);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listOfUsersButton.setVisibility(View.VISIBLE);
		listOfUsersButtonIcon.setImageResource(R.drawable.icon_users);
		listOfUsersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DisplayCategoryActivity.this, UsersCategoryAndFollowing.class);
				intent.putExtra("category_id", categoryID);
				intent.putExtra("category_name", categoryName);
				intent.putExtra("access_token", ACCESS_TOKEN);
				startActivity(intent);
			}
		});
		
		databaseAdapter = new DatabaseAdapter(this);
		nextURLsList = new ArrayList<String>();
		allUsersInCategory = databaseAdapter.getAllUsersInCategory(categoryID);
		// With no users nothing is requested, and the list, adapter, scroll listener and
		// loadingProgressBar are all left unset.
		if(allUsersInCategory.size() == 0){		//no posts
			TextView noPostsFound = (TextView) findViewById(R.id.nopoststext);
			noPostsFound.setVisibility(View.VISIBLE);
		}else{
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        DisplayMetrics metrics = new DisplayMetrics();
	        display.getMetrics(metrics);
	        int width = metrics.widthPixels;
			//set photos list view
			photosInformationHolder = new ArrayList<PhotosInformationHolder>();
			tempPhotosInformationHolder = new ArrayList<PhotosInformationHolder>();
			photosAdapter = new PhotosListViewAdapter(DisplayCategoryActivity.this, photosInformationHolder, ACCESS_TOKEN, width);
			ListView photosListView = (ListView) findViewById(R.id.photos_listview);
			photosListView.setAdapter(photosAdapter);
			photosListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				// Latest scroll state; onScroll acts only while it is not idle, so onScroll calls
				// that arrive while the list is at rest do nothing.
				int scrollState = SCROLL_STATE_IDLE;
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollstate) {
					scrollState = scrollstate;
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if(scrollState != SCROLL_STATE_IDLE){
						if(visibleItemCount > 0){

							//play video
							View listItem = view.getChildAt(0);
							if(listItem.findViewById(R.id.videoview_holder).getVisibility() == View.VISIBLE){
								VideoView videoView = (VideoView) listItem.findViewById(R.id.video_view);
								ImageView videoImage = (ImageView) listItem.findViewById(R.id.video_image);
								RelativeLayout usernameHeader = (RelativeLayout) listItem.findViewById(R.id.username_picture_header);
								ImageView playPauseIcon = (ImageView) listItem.findViewById(R.id.play_pause_icon);

								// -getTop() is how many pixels of the row sit above the list's
								// top. Up to the header's height the video restarts from 0; past
								// half the row's height it is paused and its still image shown; in
								// between nothing changes. Example: header 100, row 800: top -50
								// plays, top -300 keeps the current state, top -500 pauses.
								if(listItem.getTop() * -1 <= usernameHeader.getHeight()){
									// A tag of 0 keeps the video from being started here, and this
									// listener stores 1 when it pauses one. Unboxing a null tag
									// would throw, so the row must have an Integer tag by the time
									// it is scrolled.
									int isVideoPaused = (Integer) videoView.getTag();
									if(!videoView.isPlaying() && isVideoPaused != 0){
										videoView.seekTo(0);
										videoView.start();
										videoView.setVisibility(View.VISIBLE);
										videoImage.setVisibility(View.GONE);
										playPauseIcon.setVisibility(View.GONE);
									}
								}else if(listItem.getTop() * -1 > listItem.getHeight()/2){
									videoImage.setVisibility(View.VISIBLE);
									videoView.setVisibility(View.GONE);
									videoView.pause();
									videoView.setTag(1);
								}
							}


							//play video
							if(visibleItemCount > 1){
								View nextListItem = view.getChildAt(1);
								if(nextListItem.findViewById(R.id.videoview_holder).getVisibility() == View.VISIBLE){
									VideoView nextvideoView = (VideoView) nextListItem.findViewById(R.id.video_view);
									ImageView nextvideoImage = (ImageView) nextListItem.findViewById(R.id.video_image);

									RelativeLayout nextusernameHeader = (RelativeLayout) nextListItem.findViewById(R.id.username_picture_header);
									ImageView nextPlayPauseIcon = (ImageView) nextListItem.findViewById(R.id.play_pause_icon);

									// Plays once the video and header both fit on screen, and
									// pauses when the row's top is within three header heights of
									// the bottom. Example: list 1000, header 100, video 600: top
									// 300 leaves 700 visible, equal to 600+100, so it plays; top
									// 750 is at or below 1000-300, so it pauses.
									if((view.getHeight() - nextListItem.getTop()) >= (nextvideoView.getHeight() + nextusernameHeader.getHeight())){
										int isNextVideoPaused = (Integer) nextvideoView.getTag();
										if(!nextvideoView.isPlaying() && isNextVideoPaused != 0){
											nextvideoView.seekTo(0);
											nextvideoView.start();
											nextvideoView.setVisibility(View.VISIBLE);
											nextvideoImage.setVisibility(View.GONE);
											nextPlayPauseIcon.setVisibility(View.GONE);
										}
									}else if(nextListItem.getTop() >= view.getHeight() - (nextusernameHeader.getHeight()*3)){
										nextvideoImage.setVisibility(View.VISIBLE);
										nextvideoView.setVisibility(View.GONE);
										nextvideoView.pause();
										nextvideoView.setTag(1);
									}
								}
							}
						}

						//load more photos from Instagram
						int lastInScreen = firstVisibleItem + visibleItemCount;
						if((lastInScreen == totalItemCount) && !(isLoading)){
							isLoading = true;
							// The stored URLs are taken and the field replaced before sending, so
							// responses in the new batch add their next URLs to a fresh list.
							ArrayList<String>tempNextURLsList = nextURLsList;			
							nextURLsList = new ArrayList<String>();
							// When no user has a next page nothing is sent and isLoading stays
							// true, so later scrolls send nothing either.
							if(tempNextURLsList.size() != 0){
								// Members with no next page send nothing and count as answered.
								doneLoadingUserPhotos = allUsersInCategory.size() - tempNextURLsList.size();
								for(int j = 0; j < tempNextURLsList.size(); j++){
									String nextURL = tempNextURLsList.get(j);
									rquestPhotosFromInstagram(nextURL);
								}
							}
						}       
					}
				}
			});


			loadingProgressBar = (FrameLayout) findViewById(R.id.loading_progress_bar);
			loadingProgressBar.setVisibility(View.VISIBLE);
			// Offline, the bar is hidden and no request is sent; isLoading stays true, so
			// scrolling never starts a load.
			if(!isNetworkAvailable()){
				Toast.makeText(getApplicationContext(), "No Internet Connection...", Toast.LENGTH_LONG).show();
				loadingProgressBar.setVisibility(View.GONE);
			}else{
				for(int i = 0; i < allUsersInCategory.size(); i++){
					int currentUserID = allUsersInCategory.get(i);
					// count=5 asks for five recent posts per user on the first page.
					String USER_RECENT_URL = InstagramApp.API_URL + "/v1/users/"+currentUserID+"/media/recent/?access_token="+ACCESS_TOKEN+"&count=5";
					rquestPhotosFromInstagram(USER_RECENT_URL);
				}
			}
		
		}
	}
	/**
	 * Sends one GET for URL. Success and failure both count the request through setDoneLoading,
	 * and whichever handler sees the count reach the number of users closes the batch. Answers can
	 * come back in any order, so posts wait in the temporary list and are sorted only at the end.
	 */
	private void rquestPhotosFromInstagram(String URL) {
		isLoading = true;
		loadingProgressBar.setVisibility(View.VISIBLE);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(URL,
				new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// With no pagination object or no next_url, this user gets no request in the
					// next batch.
					if(response.has("pagination")){
						if(response.getJSONObject("pagination").has("next_url")){
							nextURLsList.add(response.getJSONObject("pagination").getString("next_url"));
						}
					}
					JSONArray allPhotosArray = response.getJSONArray("data");	//get all the photos in one user
					for(int i = 0; i < allPhotosArray.length(); i++){
						// A post that fails to parse is skipped with a toast, and the rest of the
						// page is kept.
						try{
							JSONObject photoJSONObject = allPhotosArray.getJSONObject(i);
							PhotosInformationHolder newPhoto = new PhotosInformationHolder();
							newPhoto.getNewPhotoFromJSONObject(photoJSONObject);
							tempPhotosInformationHolder.add(newPhoto);
						}catch (JSONException e) {
							Toast.makeText(DisplayCategoryActivity.this, "Error in parsing data...", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e1) {
					// A missing or malformed data array drops this whole page, but the request
					// still counts as answered below.
					Toast.makeText(DisplayCategoryActivity.this, "Error in parsing data...", Toast.LENGTH_SHORT).show();
					e1.printStackTrace();
				}

				setDoneLoading();
				// >= lets the batch close even if the count passes the user total; the counter
				// then goes back to 0 for the next batch.
				if(doneLoadingUserPhotos >= allUsersInCategory.size()){
					sortPhotosByDateAndNotifyAdapter();
					doneLoadingUserPhotos = 0;
					isLoading = false;
					loadingProgressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable,
						errorResponse);
				// Failures advance the same counter, so one unreachable user does not hold the
				// batch open.
				setDoneLoading();
				if(doneLoadingUserPhotos >= allUsersInCategory.size()){
					sortPhotosByDateAndNotifyAdapter();
					doneLoadingUserPhotos = 0;
					isLoading = false;
					loadingProgressBar.setVisibility(View.GONE);
				}
				Toast.makeText(DisplayCategoryActivity.this, "Error in downloading data...", Toast.LENGTH_SHORT).show();

			}

			// A body that is not JSON, such as a server's error page, fails the same way.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}
	public void setDoneLoading(){
		doneLoadingUserPhotos++;
	}
	/**
	 * Sorts only the current batch, newest createdTime first, then appends it below the photos
	 * already shown, so earlier batches stay above later ones. Example: posts at times 5 and 9 in
	 * a new batch are added as 9, 5 after a shown list that ends at 3.
	 */
	public void sortPhotosByDateAndNotifyAdapter(){
		Collections.sort(tempPhotosInformationHolder, new Comparator<PhotosInformationHolder>() {
			public int compare(PhotosInformationHolder lhs, PhotosInformationHolder rhs) {
				return rhs.createdTime.compareTo(lhs.createdTime);
			};
		});
		
		photosInformationHolder.addAll(tempPhotosInformationHolder);	//add all the photos to the original arraylist
		// Replaced with a new list so the next batch starts empty.
		tempPhotosInformationHolder = new ArrayList<PhotosInformationHolder>();
		photosAdapter.notifyDataSetChanged();
		isLoading = false;
	}
	/**
	 * A null active network counts as offline.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null ?  activeNetworkInfo.isConnected() : false;
	}
}
