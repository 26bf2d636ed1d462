/*
 * Shows the people the signed-in user follows on Instagram and lets the user add each one to, or
 * remove each one from, a stored category. onCreate reads the category and token from the intent
 * extras and requests the first page of follows. Each successful response appends rows to
 * allUsers, which the list adapter reads directly, and updates nextURL. The scroll listener asks
 * for the next page when the last row comes into view. Row buttons write to DatabaseAdapter at
 * once and set isChanged, which the done and back handlers check to decide whether to rebuild the
 * category list screen.
 */
package com.example.instagory.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class AddNewPeopleToCategoryActivity extends Activity {

    /**
     * The access token is appended in onCreate to form the first page's request.
     */
    private static String SELF_FOLLOWING_URL = InstagramApp.API_URL + "/v1/users/self/follows?access_token=";

    String ACCESS_TOKEN;
    int categoryID;
    String categoryName;

    DatabaseAdapter databaseAdapter;

    ListView usersListView;

    /**
     * The adapter is built over this same list, so entries added in onSuccess appear once
     * notifyDataSetChanged is called.
     */
    List<UsersInformationHolder> allUsers = new ArrayList<UsersInformationHolder>();

    ArrayAdapter<UsersInformationHolder> usersAdapter;

    FrameLayout loadingProgressBar;

    /**
     * An empty string means there is no further page; a response without "pagination" leaves the
     * previous value in place.
     */
    String nextURL = "";

    /**
     * Set by any row click, even if the user later toggles that row back, so returning can rebuild
     * the list screen when nothing has changed.
     */
    boolean isChanged = false;

    int numberOfUsersInCategory;
    /**
     * Starts true because the first request is already in flight before the scroll listener
     * exists; this stops onScroll from starting a second request for the first page.
     */
    boolean isLoading = true;
    final int MAXIMUM_NUMBER_USERS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_listview_activity);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setCustomView(R.layout.action_bar);
        View actionBarView = actionBar.getCustomView();

        //Set the title of the page
        TextView actionBarTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        actionBarTitle.setText("ADD TO CATEGORY");

        //Set the menu button invisible
        FrameLayout buttonsLayout = (FrameLayout) actionBarView.findViewById(R.id.menu_button);
        buttonsLayout.setVisibility(View.GONE);

        //Set the done button as the right button
        FrameLayout doneButton = (FrameLayout) actionBarView.findViewById(R.id.right_button);
        ImageView doneButtonIcon = (ImageView) actionBarView.findViewById(R.id.right_button_icon);

        doneButton.setVisibility(View.VISIBLE);
        doneButtonIcon.setImageResource(R.drawable.done_button);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isChanged) {
                    Intent intent = new Intent(AddNewPeopleToCategoryActivity.this, ListOfUsersInCategoryActivity.class);
                    intent.putExtra("category_id", categoryID);
                    intent.putExtra("category_name", categoryName);
                    intent.putExtra("access_token", ACCESS_TOKEN);
                    intent.putExtra("is_changed", isChanged);

                    // Closes the category list screen already open so that only the new instance,
                    // started with is_changed, stays on the back stack.
                    ListOfUsersInCategoryActivity.listOfUsersInCategoryActivity.finish();
                    startActivity(intent);
                    finish();
                } else
                    finish();
            }
        });

        databaseAdapter = new DatabaseAdapter(this);

        //Get ID and name of the category
        Bundle b = getIntent().getExtras();
        // This screen must be started with category_id, category_name and access_token extras.
        categoryID = b.getInt("category_id");
        categoryName = b.getString("category_name");
        ACCESS_TOKEN = b.getString("access_token");

        getActionBar().setTitle("Add to " + categoryName);

        usersListView = (ListView) findViewById(R.id.list);
        loadingProgressBar = (FrameLayout) findViewById(R.id.loading_progress_bar);

        //Load the follwoing people of logged in user from Instagram
        loadingProgressBar.setVisibility(View.VISIBLE);
        // The request runs asynchronously, and its callbacks run after onCreate returns, by which
        // point usersAdapter has been created below.
        rquestFollowingPeopleFromInstagram(SELF_FOLLOWING_URL + ACCESS_TOKEN);

        usersAdapter = new UsersListAdapter();
        // With automatic notification off, onSuccess refreshes the list itself through
        // notifyDataSetChanged.
        usersAdapter.setNotifyOnChange(false);
        // allUsers is still empty here, because no response has arrived yet, so this adds nothing.
        usersAdapter.addAll(allUsers);
        usersListView.setAdapter(usersAdapter);

        //Create an endless scroller for listview
        usersListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: firstVisibleItem 10 plus visibleItemCount 5 gives 15; with
                // totalItemCount 15, the last row is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // With an empty list, 0 equals 0, but the empty nextURL still blocks any request.
                if (lastInScreen == totalItemCount && !nextURL.equals("") && !isLoading) {
                    // Set before the request so that repeated onScroll calls while the list sits
                    // at the bottom send only one request.
                    isLoading = true;
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    rquestFollowingPeopleFromInstagram(nextURL);
                }
            }
        });
    }

    /*
    *  This function uses asynchronous-http-client library to make requests and then download and
    * parse returned JSONs from Instagram
    * */
    private void rquestFollowingPeopleFromInstagram(String URL) {
        //Send a get request to Instagram to send the list of people a user follows
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(URL,new JsonHttpResponseHandler(){
            //What to do when the request was responded in a good way
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    //Get the url for the next page if any
                    if (response.has("pagination")) {
                        // If pagination is present but has no next_url, the value is cleared,
                        // which ends further loading.
                        if (response.getJSONObject("pagination").has("next_url"))
                            nextURL = response.getJSONObject("pagination").getString("next_url");
                        else
                            nextURL = "";
                    }

                    //Get all data about the people we follow from JSON
                    JSONArray allFollowingPeopleJSON = response.getJSONArray("data");

                    //Get all information about each user from the returned data
                    for (int i = 0; i < allFollowingPeopleJSON.length(); i++) {
                        // Each entry has its own catch, so one malformed user is skipped with a
                        // toast while the others are still added.
                        try {
                            JSONObject followingPersonJSONObject = allFollowingPeopleJSON.getJSONObject(i);

                            // getInt also accepts a numeric string; an id that is not a number
                            // throws and skips the entry.
                            int userID = followingPersonJSONObject.getInt("id");
                            String username = followingPersonJSONObject.getString("username");
                            String userFullname = followingPersonJSONObject.getString("full_name");
                            String userProfilePictureURL = followingPersonJSONObject.getString("profile_picture");

                            // Read from the database when the page loads, so people already in the
                            // category show the remove icon.
                            boolean isAdded = databaseAdapter.isInThisCategory(categoryID, userID);

                            allUsers.add(new UsersInformationHolder(userID, username, userFullname, userProfilePictureURL, isAdded));
                        } catch (JSONException e) {
                            Toast.makeText(AddNewPeopleToCategoryActivity.this, "ERROR!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // Reached, for example, when "data" is missing; execution then continues
                    // below, so the spinner still hides and loading still resets.
                    Toast.makeText(AddNewPeopleToCategoryActivity.this, "ERROR !", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                //Remove progress bar and update adapter to show the new data
                loadingProgressBar.setVisibility(View.GONE);
                usersAdapter.notifyDataSetChanged();
                // Cleared last, which allows the scroll listener to request the next page.
                isLoading = false;
            }

            //What to do when the request is not responded properly
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Resetting this lets a later scroll retry the same nextURL; if the first page
                // fails, nextURL stays empty and no retry occurs.
                isLoading = false;
                loadingProgressBar.setVisibility(View.GONE);
                Toast.makeText(AddNewPeopleToCategoryActivity.this, "error downloading json", Toast.LENGTH_SHORT).show();
            }

            //A body that is not JSON, such as a server's error page, fails the same way
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Passes a null error body to the JSON overload so that both failure kinds share
                // one path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Follows the same rule as the done button: the list screen is rebuilt only after a row
        // has been toggled.
        if (isChanged){
            Intent intent = new Intent(AddNewPeopleToCategoryActivity.this, ListOfUsersInCategoryActivity.class);
            intent.putExtra("category_id", categoryID);
            intent.putExtra("category_name", categoryName);
            intent.putExtra("access_token", ACCESS_TOKEN);
            intent.putExtra("is_changed", isChanged);

            ListOfUsersInCategoryActivity.listOfUsersInCategoryActivity.finish();
            startActivity(intent);
            finish();
        }
        else
            finish();
        super.onBackPressed();
    }

    //Set a custom adapter for each item in the listview
    private class UsersListAdapter extends ArrayAdapter<UsersInformationHolder>{
        /**
         * Holds the state of the row most recently drawn; each getView call overwrites it.
         */
        boolean isAdded = false;

        public UsersListAdapter() {
            super(AddNewPeopleToCategoryActivity.this,R.layout.users_listview_items, allUsers);
        }

        //Set each item
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // A recycled row view is reused, so every field below must be set again for the
            // current user.
            if(itemView==null) {
                itemView = getLayoutInflater().inflate(R.layout.users_listview_items, parent, false);
            }

            // Same as getItem(position), because the adapter's backing list is allUsers.
            final UsersInformationHolder currentuser = allUsers.get(position);

            final int userID = currentuser.getUserID();
            final String username = currentuser.getUsername();
            final String userFullname = currentuser.getUserFullName();
            final String userPicture = currentuser.getUserProfilePicture();

            isAdded = currentuser.isAdded();

            //Download the user's profile picture and show it
            ImageView userProfilePicture = (ImageView) itemView.findViewById(R.id.user_icon);

            Picasso.with(getContext())
                    .load(userPicture)
                    .error(R.drawable.error_icon)
                    .transform(new RoundTransform()).into(userProfilePicture);

            //Set the username
            TextView usernameTxt = (TextView) itemView.findViewById(R.id.username);
            usernameTxt.setText(username);

            //Set the fullname of user
            TextView userFullNameTxt = (TextView) itemView.findViewById(R.id.user_fullname);
            userFullNameTxt.setText(userFullname);

            //Set the functionility for add to category button
            FrameLayout addToCategoryButton = (FrameLayout) itemView.findViewById(R.id.add_to_category);
            final ImageView addToCategoryIcon = (ImageView) itemView.findViewById(R.id.add_to_category_icon);

            // Both branches set an icon because a recycled view may still show another user's
            // state.
            if (isAdded)
                addToCategoryIcon.setImageResource(R.drawable.icon_remove_user);
            else
                addToCategoryIcon.setImageResource(R.drawable.icon_add_user);

            // A new listener is attached on each bind so that a recycled button acts on the user
            // now shown in that row.
            addToCategoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isChanged = true;
                    //Use the state of the clicked row, not of the last row drawn
                    if (currentuser.isAdded()) {
                        // The change is written to the database right away, not when done is
                        // pressed.
                        databaseAdapter.removeUserFromCategory(categoryID, userID);
                        addToCategoryIcon.setImageResource(R.drawable.icon_add_user);
                        // Updating the holder keeps the icon correct when this row is scrolled off
                        // screen and drawn again.
                        currentuser.setAdded(false);
                        isAdded = false;
                    }
                    else {
                        addToCategoryIcon.setImageResource(R.drawable.icon_remove_user);
                        // The name, full name and picture URL are stored together with the id, so
                        // the category keeps this user's display data.
                        databaseAdapter.insertUsersIntoCategory(categoryID, userID, username, userFullname, userPicture);
                        currentuser.setAdded(true);
                        isAdded = true;
                    }
                }
            });
            return itemView;
        }
    }
}
