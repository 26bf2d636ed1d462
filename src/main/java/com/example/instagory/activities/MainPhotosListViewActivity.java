/*
 * Shows the signed-in user's Instagram feed as a paged list, alongside a side drawer of categories
 * kept in a local database. onCreate sets up the action bar, the drawer, the category buttons and
 * the scroll listener, then sends the first feed request. rquestPhotosFromInstagram fetches JSON
 * and either appends the photos or puts them at the top of the list that photosAdapter shows. The
 * refresh button, the scroll listener and the response handler share isLoading, nextURL and
 * mediaMinID. isLoading stops a second request from starting, nextURL holds the next older page,
 * and mediaMinID holds the newest id for a refresh. The launching intent must carry an
 * "access_token" extra, because every request and every opened category depends on it.
 */
package com.example.instagory.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.example.instagory.R;
import com.example.instagory.adapters.PhotosListViewAdapter;
import com.example.instagory.holders.CategoriesInformationHolder;
import com.example.instagory.holders.PhotosInformationHolder;
import com.example.instagory.instegram.InstagramApp;
import com.example.instagory.utilities.DatabaseAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPhotosListViewActivity extends Activity implements
		ListView.OnItemClickListener {

	private ListView categoriesListView;
	private DrawerLayout mainLayout;
	private RelativeLayout slidingMenu;
	/**
	 * Starts empty and is replaced by the database result in onCreate before the categories
	 * adapter is built over it. getView and the click listener index this list by position, and
	 * the adapter's remove and the save dialog's add change it, so the adapter and this field must
	 * refer to the same list.
	 */
	private List<CategoriesInformationHolder> allCategories = new ArrayList<CategoriesInformationHolder>();
	ArrayAdapter<CategoriesInformationHolder> categoriesAdapter;
	DatabaseAdapter databaseAdapter;
	FrameLayout loadingProgressBar, deleteButton, addNewCategoryButton,
			logoutButton;
	ListView photosListView;
	Context context;
	Typeface font;
	/**
	 * Toggled by the delete button in the drawer. While it is true, each category row shows its
	 * own delete button.
	 */
	boolean isDeletingCategories = false;
	/**
	 * Starts true, so the refresh button and scrolling send nothing until the first request from
	 * onCreate finishes or fails. Both response callbacks set it back to false.
	 */
	boolean isLoading = true;
	/**
	 * Becomes true once mediaMinID has been taken from a first response that contains data.
	 */
	boolean gotMaxID = false;
	private ArrayList<PhotosInformationHolder> photosInformationHolder;
	private PhotosListViewAdapter photosAdapter;
	String mediaMinID;
	/**
	 * An empty string means no older page is known, which stops the scroll listener from asking
	 * for more.
	 */
	String nextURL = "";
	/**
	 * Set from the intent in onCreate before any request is built. SELF_FEED_URL is completed by
	 * appending this token.
	 */
	private static String ACCESS_TOKEN;
	private static String SELF_FEED_URL = InstagramApp.API_URL + "/v1/users/self/feed?access_token=";
	/**
	 * A category stores an index into this array, not a drawable id. The icon spinner lists the
	 * same array in the same order, so the saved spinner position maps back to the same icon. For
	 * example, position 3 gives selector_music_icon; a stored value outside 0 to 6 would throw
	 * when used as an index.
	 */
	Integer[] icons = { R.drawable.selector_default_icon,
			R.drawable.selector_family_icon, R.drawable.selector_movies_icon,
			R.drawable.selector_music_icon, R.drawable.selector_restaurant_icon,
			R.drawable.selector_shopping_icon, R.drawable.selector_tennis_icon };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_photos_listview_activity);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar);

		font = Typeface.createFromAsset(getAssets(), "fonts/centabel.ttf");

		View actionBarView = actionBar.getCustomView();
		FrameLayout menuButton = (FrameLayout) actionBarView
				.findViewById(R.id.menu_button);
		FrameLayout refreshButton = (FrameLayout) actionBarView
				.findViewById(R.id.right_button);
		ImageView refreshButtonIcon = (ImageView) actionBarView
				.findViewById(R.id.right_button_icon);
		TextView actionBarTitle = (TextView) actionBarView
				.findViewById(R.id.actionbar_title);
		actionBarTitle.setTypeface(font, Typeface.BOLD);

		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button both opens and closes the drawer, depending on whether it is
				// open now.
				if (!mainLayout.isDrawerOpen(slidingMenu)) {
					mainLayout.openDrawer(slidingMenu);
				} else {
					mainLayout.closeDrawer(slidingMenu);
				}
			}
		});

		refreshButtonIcon.setImageResource(R.drawable.refresh_icon);
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isNetworkAvailable()) {
					Toast.makeText(getApplicationContext(),
							"No Internet Connection...", Toast.LENGTH_LONG)
							.show();
					loadingProgressBar.setVisibility(View.GONE);
				} else if (!isLoading) {
					isLoading = true;
					loadingProgressBar.setVisibility(View.VISIBLE);
					// A tap while a load is running sends nothing. isLoading stays true during the
					// refresh, so scrolling cannot start a page request at the same time. The
					// min_id parameter asks only for items newer than mediaMinID.
					rquestPhotosFromInstagram(SELF_FEED_URL + ACCESS_TOKEN
							+ "&min_id=" + mediaMinID, true);
				}
			}
		});

		// Initializing variables and views
		context = this;
		// getExtras returns null when the intent carries no extras, so the launching intent must
		// supply the token.
		ACCESS_TOKEN = getIntent().getExtras().getString("access_token");
		loadingProgressBar = (FrameLayout) findViewById(R.id.loading_progress_bar);
		// Shown for the first request. The response handler or the failure handler hides it again.
		loadingProgressBar.setVisibility(View.VISIBLE);

		// The first request below is still sent when offline. Its failure handler then clears
		// isLoading, so the refresh button works once a connection returns.
		if (!isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(),
					"No Internet Connection...", Toast.LENGTH_LONG).show();
			loadingProgressBar.setVisibility(View.GONE);
		}

		mainLayout = (DrawerLayout) findViewById(R.id.main_layout);
		slidingMenu = (RelativeLayout) findViewById(R.id.sliding_menu);

		// Called when the items in categories ListView are clicked
		categoriesListView = (ListView) findViewById(R.id.categories_listview);
		categoriesListView
				.setOnItemClickListener(new ListView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View viewClicked, int position, long id) {

						// The row position indexes allCategories directly, which matches the rows
						// because the adapter is built over the same list. The icon extra is the
						// drawable resource from icons, not the stored index. For example, a
						// stored value of 2 sends R.drawable.selector_movies_icon.
						CategoriesInformationHolder item = allCategories
								.get(position);
						Intent intent = new Intent(MainPhotosListViewActivity.this,
								DisplayCategoryActivity.class);
						intent.putExtra("category_id", item.getCategoryID());
						intent.putExtra("category_name", item.getCategoryName());
						intent.putExtra("category_icon",
								icons[item.getCategoryIcon()]);
						intent.putExtra("access_token", ACCESS_TOKEN);
						startActivity(intent);
						mainLayout.closeDrawer(slidingMenu);
					}
				});

		// Add new category button
		addNewCategoryButton = (FrameLayout) findViewById(R.id.add_new_category);
		addNewCategoryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAddNewCategoryDialog();
			}
		});

		// Delete category button
		deleteButton = (FrameLayout) findViewById(R.id.delete_category_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// notifyDataSetChanged below makes every visible row rebind, so getView shows or
				// hides the per-row delete buttons for the new mode.
				if (isDeletingCategories) {
					deleteButton.setBackgroundColor(getResources().getColor(
							R.color.colorSlidingMenuBackground));
					isDeletingCategories = false;
				} else {
					deleteButton.setBackgroundColor(getResources().getColor(
							R.color.colorPressedButton));
					isDeletingCategories = true;
				}
				categoriesAdapter.notifyDataSetChanged();
			}
		});

		// Logout button
		logoutButton = (FrameLayout) findViewById(R.id.logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(context)
						.setMessage("Are you sure?")
						.setPositiveButton("Log out",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Logging out writes null under "access_token" in
										// "Instagory_Preferences". commit writes synchronously, so
										// the value is stored before MainActivity starts. finish
										// takes this activity off the back stack, so Back does not
										// return to the feed.
										SharedPreferences sharedPref = getSharedPreferences(
												"Instagory_Preferences",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = sharedPref.edit();
										editor.putString("access_token", null);
										editor.commit();

										Intent intent = new Intent(
												MainPhotosListViewActivity.this,
												MainActivity.class);
										startActivity(intent);
										finish();
									}
								}).setNegativeButton("Cancel", null).show();
			}
		});

		((TextView) findViewById(R.id.categories_title)).setTypeface(font,
				Typeface.BOLD);

		databaseAdapter = new DatabaseAdapter(this);
		// The categories are loaded before the adapter is created, because the adapter keeps the
		// list it is given.
		allCategories = databaseAdapter.getAllCategories();
		categoriesAdapter = new CategoriesListAdapter();
		categoriesListView.setAdapter(categoriesAdapter);

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// The full screen width in pixels is passed to the photos adapter.
		int width = metrics.widthPixels;

		// The list the photos adapter shows. The response handler adds to it and then calls
		// notifyDataSetChanged.
		photosInformationHolder = new ArrayList<PhotosInformationHolder>();
		photosAdapter = new PhotosListViewAdapter(this, photosInformationHolder,
				ACCESS_TOKEN, width);
		photosListView = (ListView) findViewById(R.id.photos_listview);
		photosListView.setAdapter(photosAdapter);

		// Plays or pauses videos as they scroll in and out of view, and loads the next page at the end
		photosListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					// Last scroll state reported.
					int scrollState = SCROLL_STATE_IDLE;
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollstate) {
						scrollState = scrollstate;
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
										 int visibleItemCount, int totalItemCount) {

						// Work happens only while the list is moving. Calls made in the idle
						// state, such as those after layout, neither start videos nor ask for
						// another page.
						if (scrollState != SCROLL_STATE_IDLE) {
							if (visibleItemCount > 0) {
								// Child 0 is the top visible row, which may be partly scrolled off
								// the top.
								View listItem = view.getChildAt(0);
								View videoviewHolder = listItem
										.findViewById(R.id.videoview_holder);
								if (videoviewHolder.getVisibility() == View.VISIBLE) {
									VideoView videoView = (VideoView) listItem
											.findViewById(R.id.video_view);
									ImageView videoImage = (ImageView) listItem
											.findViewById(R.id.video_image);
									RelativeLayout usernamePictureHeader = (RelativeLayout) listItem
											.findViewById(R.id.username_picture_header);
									ImageView playPauseIcon = (ImageView) listItem
											.findViewById(R.id.play_pause_icon);
									// For the top row, getTop is zero or negative, so negating it
									// gives the pixels hidden above the list. With a 120px header
									// and top at -80, 80 <= 120, so the video restarts. With top
									// at -500 and row height 800, 500 > 400, so the video is
									// paused and its tag is set to 1. Between those two cases
									// nothing changes.
									if (listItem.getTop() * -1 <= usernamePictureHeader
											.getHeight()) {
										// The tag must already hold an Integer for this unboxing.
										// A nonzero value lets the row play, and the pause
										// branches set it to 1.
										int isVideoPaused = (Integer) videoView
												.getTag();
										if (!videoView.isPlaying()
												&& isVideoPaused != 0) {
											// seekTo(0) makes a resumed video start from the
											// beginning rather than where it was paused.
											videoView.seekTo(0);
											videoView.start();
											videoView
													.setVisibility(View.VISIBLE);
											videoImage.setVisibility(View.GONE);
											playPauseIcon
													.setVisibility(View.GONE);
										}
									} else if (listItem.getTop() * -1 > listItem
											.getHeight() / 2) {
										videoImage.setVisibility(View.VISIBLE);
										videoView.setVisibility(View.GONE);
										videoView.pause();
										videoView.setTag(1);
									}
								}

								if (visibleItemCount > 1) {
									View nextListItem = view.getChildAt(1);
									// The number of pixels of the second row that lie inside the
									// list. With a list 1000px high and the row's top at 300,
									// 700px are visible.
									int totalOffset = view.getHeight()
											- nextListItem.getTop();
									View nextVideoviewHolder = nextListItem
											.findViewById(R.id.videoview_holder);
									if (nextVideoviewHolder.getVisibility() == View.VISIBLE) {
										VideoView nextvideoView = (VideoView) nextListItem
												.findViewById(R.id.video_view);
										ImageView nextvideoImage = (ImageView) nextListItem
												.findViewById(R.id.video_image);
										RelativeLayout nextusernamePictureHeader = (RelativeLayout) nextListItem
												.findViewById(R.id.username_picture_header);
										ImageView nextPlayPauseIcon = (ImageView) nextListItem
												.findViewById(R.id.play_pause_icon);

										// The video starts once the whole video and header are on
										// screen. For example, 500 + 120 = 620 <= 700 starts it.
										if (totalOffset >= nextvideoView
												.getHeight()
												+ nextusernamePictureHeader
												.getHeight()) {
											int isVideoPaused = (Integer) nextvideoView
													.getTag();
											if (!nextvideoView.isPlaying()
													&& isVideoPaused != 0) {
												nextvideoView.seekTo(0);
												nextvideoView.start();
												nextvideoView
														.setVisibility(View.VISIBLE);
												nextvideoImage
														.setVisibility(View.GONE);
												nextPlayPauseIcon
														.setVisibility(View.GONE);
											}
										} else if (nextListItem.getTop() >= view
												.getHeight()
												- nextusernamePictureHeader
												.getHeight() * 3) {
											nextvideoImage
													.setVisibility(View.VISIBLE);
											nextvideoView.setVisibility(View.GONE);
											nextvideoView.pause();
											nextvideoView.setTag(1);
										}
									}
								}
							}

							// Equals totalItemCount only when the last row is visible. For
							// example, first 8 plus 2 visible against 10 items gives 10, so the
							// next page loads if nextURL is set and no request is pending.
							final int lastInScreen = firstVisibleItem
									+ visibleItemCount;
							if ((lastInScreen == totalItemCount)
									&& !nextURL.equals("") && !isLoading) {
								isLoading = true;
								loadingProgressBar.setVisibility(View.VISIBLE);
								rquestPhotosFromInstagram(nextURL, false);
							}
						}
					}
				});

		rquestPhotosFromInstagram(SELF_FEED_URL + ACCESS_TOKEN, false);

	}

	/**
	 * Sends a GET and handles the JSON in callbacks that touch views directly. The client delivers
	 * those callbacks on the thread that started the request, so this is called from the UI
	 * thread. With isRefreshing true, nextURL is kept, new items go to the top and the list
	 * scrolls up; otherwise items are appended.
	 */
	private void rquestPhotosFromInstagram(String URL, final boolean isRefreshing) {

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(URL, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {

				try {
					// Refresh responses leave nextURL alone, so paging carries on from the oldest
					// end of the list. A page response without "pagination" also leaves it
					// unchanged.
					if (!isRefreshing && response.has("pagination")) {
						if (response.getJSONObject("pagination").has("next_url")) {
							nextURL = response.getJSONObject("pagination")
									.getString("next_url");
						} else {
							nextURL = "";
						}
					}

					// A response without "data" throws here and is handled by the outer catch, so
					// nothing from this response is added.
					JSONArray allPhotosArray = response.getJSONArray("data");
					for (int i = 0; i < allPhotosArray.length(); i++) {
						try {
							JSONObject photoJSONObject = allPhotosArray
									.getJSONObject(i);
							// mediaMinID is taken from the first item of the first response that
							// contains data, and moves to the newest item that each refresh brings.
							// Later pages never change it.
							if ((!gotMaxID || isRefreshing) && i == 0) {
								mediaMinID = photoJSONObject.getString("id");
								gotMaxID = true;
							}

							PhotosInformationHolder newPhoto = new PhotosInformationHolder();
							newPhoto.getNewPhotoFromJSONObject(photoJSONObject);
							if (isRefreshing) {
								// Inserting at index i keeps the newest-first order. Existing [A,
								// B] and a refresh returning [X, Y] give [X, Y, A, B].
								photosInformationHolder.add(i, newPhoto);
							} else {
								photosInformationHolder.add(newPhoto);
							}
						} catch (JSONException e) {
							// One item that fails to parse is skipped with a toast, and the loop
							// goes on with the rest.
							Toast.makeText(
									MainPhotosListViewActivity.this,
									"Error in parsing data...",
									Toast.LENGTH_SHORT).show();
						}
					}

				} catch (JSONException e) {
					Toast.makeText(MainPhotosListViewActivity.this,
							"Error in parsing data...", Toast.LENGTH_SHORT)
							.show();
					e.printStackTrace();
				}

				// Runs whether or not parsing succeeded, so a response with bad data still clears
				// isLoading and the spinner.
				loadingProgressBar.setVisibility(View.GONE);
				photosAdapter.notifyDataSetChanged();
				isLoading = false;

				if (isRefreshing) {
					photosListView.smoothScrollToPosition(0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {

				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Clearing the flag here lets the next refresh tap or scroll to the end retry the
				// request.
				isLoading = false;
				loadingProgressBar.setVisibility(View.GONE);
				Toast.makeText(MainPhotosListViewActivity.this,
						"Error in downloading data...", Toast.LENGTH_SHORT)
						.show();
			}

			// A body that is not JSON, such as a server's error page, fails the same way.
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  String responseString, Throwable throwable) {
				// The cast selects the JSONObject overload of onFailure. Without it, null would
				// match both the JSONObject and JSONArray versions.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Wraps allCategories itself, so the adapter's remove changes that list, and a direct add to
	 * the list shows after notifyDataSetChanged.
	 */
	private class CategoriesListAdapter extends
			ArrayAdapter<CategoriesInformationHolder> {
		public CategoriesListAdapter() {
			super(MainPhotosListViewActivity.this, R.layout.categories_listview_items,
					allCategories);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View itemView = convertView;
			// Reuses a recycled row when the list offers one, and inflates a new row only when it
			// does not.
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(
						R.layout.categories_listview_items, parent, false);
			}

			final CategoriesInformationHolder currentCategory = allCategories
					.get(position);
			TextView categoryName = (TextView) itemView
					.findViewById(R.id.category_name);
			categoryName.setText(currentCategory.getCategoryName());

			ImageView categoryIcon = (ImageView) itemView
					.findViewById(R.id.category_icon);
			int icon = currentCategory.getCategoryIcon();
			categoryIcon.setImageResource(icons[icon]);

			FrameLayout deleteButton = (FrameLayout) itemView
					.findViewById(R.id.delete_button);
			// Checked on every bind, which is why toggling the mode only needs
			// notifyDataSetChanged.
			if (isDeletingCategories) {
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(context)
								.setTitle("Delete Category")
								.setMessage(
										"Are you sure you want to delete "
												+ currentCategory
														.getCategoryName()
												+ "?")
								.setPositiveButton(
										"Yes",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Deletes the database row by id, then removes the
												// category from the adapter through the position
												// captured when this row was bound. The rebind that
												// follows gives the remaining rows their shifted
												// positions.
												databaseAdapter
														.deleteCategory(currentCategory
																.getCategoryID());
												categoriesAdapter
														.remove(allCategories
																.get(position));
												categoriesAdapter
														.notifyDataSetChanged();
											}
										}).setNegativeButton("No", null).show();
					}
				});

			} else {
				deleteButton.setVisibility(View.GONE);
			}

			return itemView;
		}
	}

	/**
	 * Builds the "add category" dialog around a custom layout. setView must come before show, or
	 * the dialog appears without the form.
	 */
	private void openAddNewCategoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog addNewCategoryDialog = builder.create();
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The main layout is passed only to supply layout parameters. With attach false, the form
		// is not added to it.
		View layout = inflater.inflate(R.layout.add_new_category_dialog,
				(ViewGroup) findViewById(R.id.main_layout), false);

		Button saveButton = (Button) layout.findViewById(R.id.save_button);
		Button cancelButton = (Button) layout.findViewById(R.id.cancel_button);
		final EditText categoryName = (EditText) layout
				.findViewById(R.id.category_title);

		final Spinner iconsSpinner = (Spinner) layout
				.findViewById(R.id.category_icon);
		// Spinner positions match the indexes of icons, so the selected position is what gets
		// stored.
		iconsSpinner.setAdapter(new MyCustomAdapter(this,
				R.layout.category_icon_spinner_items, icons));
		// Nothing is tracked on selection. The position is read from the spinner when Save is
		// pressed.
		iconsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> aParentView, View view,
									   int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> anAdapterView) {
			}
		});

		((TextView) layout.findViewById(R.id.title)).setTypeface(font,
				Typeface.BOLD);

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty name does nothing, and the dialog stays open.
				if (!categoryName.getText().toString().equals("")) {
					int categoryID = (int) databaseAdapter.insertNewCategory(
							categoryName.getText().toString(),
							iconsSpinner.getSelectedItemPosition());
					// The id returned by insertNewCategory is narrowed to int. A negative id is
					// treated as a failed insert, and the dialog stays open.
					if (categoryID >= 0) {
						allCategories
								.add(new CategoriesInformationHolder(
										categoryID, categoryName.getText()
												.toString(),
										iconsSpinner.getSelectedItemPosition()));
						// The new holder was added straight to the list, not through the adapter,
						// so this call is what makes the drawer show it.
						categoriesAdapter.notifyDataSetChanged();
						addNewCategoryDialog.dismiss();
					}
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addNewCategoryDialog.dismiss();
			}
		});

		addNewCategoryDialog.setView(layout);
		addNewCategoryDialog.show();
	}

	/**
	 * Spinner adapter that shows only an icon image, both in the closed spinner and in its
	 * drop-down.
	 */
	public class MyCustomAdapter extends ArrayAdapter<Integer> {

		public MyCustomAdapter(Context context, int textViewResourceId,
				Integer[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent) {

			// Inflates a fresh row on every call rather than reusing convertView. It reads icons
			// by position, which matches getItem because the adapter is built over icons.
			View row = getLayoutInflater().inflate(
					R.layout.category_icon_spinner_items, parent, false);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			icon.setImageResource(icons[position]);
			return row;
		}
	}

	/**
	 * Returns false when there is no active network, and otherwise whether that network reports
	 * itself connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null ? activeNetworkInfo.isConnected()
				: false;
	}
}
