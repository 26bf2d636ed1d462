/*
 * Shows the accounts the signed-in Instagram user follows, page by page, and lets each one be
 * added to or removed from one local category. onActivityCreated reads the category id, name and
 * access token from the host activity's intent extras, starts the first request, and sets a scroll
 * listener that fetches the next page once the last row is on screen. Each response is parsed into
 * UsersInformationHolder objects appended to allUsers, the same list the adapter wraps, and the
 * adapter is then told to redraw. Row buttons write membership changes straight to the
 * DatabaseAdapter.
 */
package com.example.instagory;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.instagory.activities.UsersCategoryAndFollowing;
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

public class UsersFollowingFragment extends Fragment {

    /**
     * Static and built once per class load; the token is appended for the first request, and later
     * pages use the server-supplied next_url instead.
     */
    private static String SELF_FOLLOWING_URL = InstagramApp.API_URL + "/v1/users/self/follows?access_token=";
    ListView usersListView;
    FrameLayout loadingProgressBar;
    ArrayAdapter<UsersInformationHolder> usersAdapter;
    /**
     * Backing list shared with usersAdapter: the response handler appends to it and the adapter
     * reads rows from it, so both must keep using this same instance.
     */
    List<UsersInformationHolder> allUsers = new ArrayList<UsersInformationHolder>();

    // category information
    int categoryID;
    String categoryName;
    String ACCESS_TOKEN;
    DatabaseAdapter databaseAdapter;
    int numberOfUsersInCategory;
    /**
     * An empty string means no further page is known; the scroll listener only pages while this is
     * non-empty.
     */
    String nextURL = "";
    boolean isChanged = false;
    /**
     * Starts true, so scrolling cannot start a second request before the first response or failure
     * clears it.
     */
    boolean isLoading = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.users_listview_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        databaseAdapter = new DatabaseAdapter(getActivity());

        // Requires the activity to have been started with these extras; without them the bundle
        // would be null here.
        Bundle b = getActivity().getIntent().getExtras();
        categoryID = b.getInt("category_id");
        categoryName = b.getString("category_name");
        ACCESS_TOKEN = b.getString("access_token");

        // Looked up in this fragment's own view: the fragment it replaced may still be in the holder.
        usersListView = (ListView)getView().findViewById(R.id.list);
        loadingProgressBar = (FrameLayout)getView().findViewById(R.id.loading_progress_bar);
        loadingProgressBar.setVisibility(View.VISIBLE);

        // Only a notice: the first request below is still sent either way.
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity().getApplicationContext(), "No Internet Connection...", Toast.LENGTH_LONG).show();
            loadingProgressBar.setVisibility(View.GONE);
        }

        // get all people who user is following from instagram
        rquestFollowingPeopleFromInstagram(SELF_FOLLOWING_URL + ACCESS_TOKEN);

        // set adapter to list
        usersAdapter = new UsersListAdapter();
        // With auto-notify off, adding items does not redraw the list; onSuccess calls
        // notifyDataSetChanged itself after a whole page has been appended.
        usersAdapter.setNotifyOnChange(false);
        usersAdapter.addAll(allUsers);
        usersListView.setAdapter(usersAdapter);

        usersListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            } // end method

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Example: with first 10 and 8 visible rows out of 18, lastInScreen is 18, equal
                // to the total, so the last row is on screen and the next page is fetched.
                // onScroll fires many times while scrolling, and setting isLoading before the
                // request keeps these calls from sending duplicates.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen == totalItemCount) && (!nextURL.equals("")) && (!isLoading)) {
                    isLoading = true;
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    rquestFollowingPeopleFromInstagram(nextURL);
                }

            } // end method

        }); // end Listener

    } // end onActivityCreated


    // This method requests all information of people who user is following from instagram
    private void rquestFollowingPeopleFromInstagram(String URL) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(URL, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {

                    // get next URL for loading more data from instagram
                    if (response.has("pagination")) {

                        if (response.getJSONObject("pagination").has("next_url")) {
                            nextURL = response.getJSONObject("pagination").getString("next_url");
                        }
                        else {
                            nextURL = "";
                        }

                    }

                    // get array of all people who user is following
                    JSONArray allFollowingPeopleJSON = response.getJSONArray("data");

                    // loop for getting information of the person and adding him into the list
                    for (int i=0; i<allFollowingPeopleJSON.length(); i++) {
                        // Per-item catch: one malformed entry is skipped with a toast while the
                        // rest of the page is still added.
                        try {

                            // get person from the list
                            JSONObject followingPersonJSONObject = allFollowingPeopleJSON.getJSONObject(i);

                            // get information of the person and add him to the list through class UsersInformationHolder
                            int userID = followingPersonJSONObject.getInt("id");
                            String username = followingPersonJSONObject.getString("username");
                            String userFullname = followingPersonJSONObject.getString("full_name");
                            String userProfilePictureURL = followingPersonJSONObject.getString("profile_picture");

                            // One database lookup per user records whether they already belong to
                            // this category, which decides the row's starting icon.
                            boolean isAdded = databaseAdapter.isInThisCategory(categoryID, userID);
                            allUsers.add(new UsersInformationHolder(userID, username, userFullname, userProfilePictureURL, isAdded));

                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), "Error in parsing data...", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    Toast.makeText(getActivity(), "Error in parsing data...", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                // remove progress bar and update list
                loadingProgressBar.setVisibility(View.GONE);
                usersAdapter.notifyDataSetChanged();

                isLoading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Clearing isLoading lets a later scroll retry the same nextURL.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                isLoading = false;
                loadingProgressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Error in loading data...", Toast.LENGTH_SHORT).show();
            }

            // A body that is not JSON, such as a server's error page, fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

        });
    }


    // This class defines list view items
    private class UsersListAdapter extends ArrayAdapter<UsersInformationHolder> {

        /**
         * Shared by all rows: getView overwrites it with each row's state before choosing the
         * icon, so it only reflects the row most recently drawn or clicked.
         */
        boolean isAdded = false;

        public UsersListAdapter() {
            // Passes allUsers as the adapter's backing list, so getCount follows whatever the
            // response handler has appended.
            super(getActivity(), R.layout.users_listview_items, allUsers);
        }


        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            // user information
            View itemView = convertView;

            // Rows are recycled: a non-null convertView still shows another user, so every view
            // below is reset for this position.
            if(itemView == null){
                itemView = getActivity().getLayoutInflater().inflate(R.layout.users_listview_items, parent, false);
            }

            final UsersInformationHolder currentuser = allUsers.get(position);
            final int userID = currentuser.getUserID();
            final String username = currentuser.getUsername();
            final String userFullname = currentuser.getUserFullName();
            final String userPicture = currentuser.getUserProfilePicture();
            isAdded = currentuser.isAdded();

            ImageView userProfilePicture = (ImageView)itemView.findViewById(R.id.user_icon);
            // Picasso loads the picture asynchronously, falls back to error_icon if loading fails,
            // and applies RoundTransform to the result.
            Picasso.with(getContext()).load(userPicture).error(R.drawable.error_icon).transform(new RoundTransform()).into(userProfilePicture);

            TextView usernameTxt = (TextView)itemView.findViewById(R.id.username);
            usernameTxt.setText(username);

            TextView userFullNameTxt = (TextView)itemView.findViewById(R.id.user_fullname);
            userFullNameTxt.setText(userFullname);

            //set a category
            FrameLayout addToCategoryButton = (FrameLayout)itemView.findViewById(R.id.add_to_category);
            final ImageView addToCategoryIcon = (ImageView)itemView.findViewById(R.id.add_to_category_icon);

            if (isAdded)
                addToCategoryIcon.setImageResource(R.drawable.icon_remove_user);
            else
                addToCategoryIcon.setImageResource(R.drawable.icon_add_user);

            addToCategoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Called before branching, so both adding and removing flag a change.
                    UsersCategoryAndFollowing.setIsChanged();
                    // use the state of this row's user, not of the last row drawn
                    if (currentuser.isAdded()) {

                        // delete from the category
                        databaseAdapter.removeUserFromCategory(categoryID, userID);
                        addToCategoryIcon.setImageResource(R.drawable.icon_add_user);
                        // Updating the holder as well as the database keeps the icon right when
                        // this row is drawn again for the same user.
                        currentuser.setAdded(false);
                        isAdded = false;
                    }
                    else {

                        // add to the category
                        addToCategoryIcon.setImageResource(R.drawable.icon_remove_user);
                        databaseAdapter.insertUsersIntoCategory(categoryID, userID, username, userFullname, userPicture);
                        currentuser.setAdded(true);
                        isAdded = true;
                    }
                }
            });

            return itemView;
        }
    }



    // This method checks whether the phone is connected to Internet or not
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the call returns null, which counts as offline.
        return activeNetworkInfo != null ? activeNetworkInfo.isConnected() : false;
    }



} // end class
