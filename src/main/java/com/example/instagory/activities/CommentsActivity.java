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
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.instagory.R;
import com.example.instagory.holders.CommentsInformationHolder;
import com.example.instagory.instegram.InstagramApp;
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

/**
 * Shows every comment on one media item, fetched in a single request with no paging. Tapping a
 * commenter's name or picture offers to open their profile.
 */
public class CommentsActivity extends Activity {

    String ACCESS_TOKEN;
    String mediaID;
    Context context;

    ArrayAdapter<CommentsInformationHolder> commentsAdapter;
    ArrayList<CommentsInformationHolder> commentsInformationHolder;

    ListView commentsListView;

    FrameLayout loadingProgressBar;

    boolean isLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_listview_activity);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setCustomView(R.layout.action_bar);
        View actionBarView = actionBar.getCustomView();

        //Set the action bar properties
        TextView actionBarTitle = (TextView) actionBarView.findViewById(R.id.actionbar_title);
        actionBarTitle.setText("Comments");
        actionBarTitle.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/centabel.ttf"), Typeface.BOLD);

        //Set the menu button as back button
        FrameLayout backButton = (FrameLayout) actionBarView.findViewById(R.id.menu_button);
        ImageView backButtonIcon = (ImageView) actionBarView.findViewById(R.id.menu_button_icon);
        backButtonIcon.setImageResource(R.drawable.back_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        context = this;

        //Get the data from the previous activity
        Bundle b = getIntent().getExtras();
        ACCESS_TOKEN = b.getString("access_token");
        mediaID = b.getString("media_id");

        commentsListView = (ListView) findViewById(R.id.list);
        loadingProgressBar = (FrameLayout) findViewById(R.id.loading_progress_bar);

        loadingProgressBar.setVisibility(View.VISIBLE);

        //Check the existence of internet connection
        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "No Internet Connection...", Toast.LENGTH_LONG).show();
            loadingProgressBar.setVisibility(View.GONE);
        }

        //Send a request to get all comments of a particular media
        String MEDIA_COMMENTS_URL = InstagramApp.API_URL + "/v1/media/" + mediaID + "/comments?access_token=" + ACCESS_TOKEN;
        rquestCommentsFromInstagram(MEDIA_COMMENTS_URL);

        //Set the comments list adapte
        commentsInformationHolder = new ArrayList<CommentsInformationHolder>();
        commentsAdapter = new CommentsListAdapter();
        // The list is still empty here, so this adds nothing. The adapter already uses
        // commentsInformationHolder as its backing list.
        commentsAdapter.addAll(commentsInformationHolder);

        //Update the comments list
        commentsListView.setAdapter(commentsAdapter);
    }

    /*
    * This function sends a request to Instagram to get all comments of a specific media and
    * then parse the returned results
    * */
    private void rquestCommentsFromInstagram(String URL) {
        //Send a get request to Instagram to get the comments of the media
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(URL, new JsonHttpResponseHandler() {
            //What to do when the request was responded in a good way
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray allcommentsJSON = response.getJSONArray("data");

                    for (int i = 0; i < allcommentsJSON.length(); i++) {
                        try {
                            //Parse each comment's information
                            JSONObject commentJSONObject = allcommentsJSON.getJSONObject(i);
                            CommentsInformationHolder commentInformation = new CommentsInformationHolder();

                            //Save the information of each comment in the holder arrayList
                            commentInformation.getCommentsInformation(commentJSONObject);
                            // This list backs the adapter directly, so notifyDataSetChanged below
                            // is enough to show the new rows.
                            commentsInformationHolder.add(commentInformation);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(CommentsActivity.this, "Error in parsing data...", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(CommentsActivity.this, "Error in parsing data...", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                //Remove the progress bar and notify the adapter to update the listview
                loadingProgressBar.setVisibility(View.GONE);
                commentsAdapter.notifyDataSetChanged();
                isLoading = false;
                // Jump to the last row once the comments are shown.
                commentsListView.setSelection(commentsListView.getCount()-1);
            }

            //What to do when the request is not responded properly
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                isLoading = false;
                loadingProgressBar.setVisibility(View.GONE);
                Toast.makeText(CommentsActivity.this, "Error in downloading data...", Toast.LENGTH_SHORT).show();
            }

            //A body that is not JSON, such as a server's error page, fails the same way
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /*
    * This function gets the time elapsed since creation in seconds, and converts it to human readable text
    * */
    public String getCreationTime(long time) {
        // time is a count of seconds. Each step uses a strict >, so a boundary value drops to the
        // next smaller unit, and integer division truncates. For example, 604800 gives "7 days
        // ago", 172799 gives "1 day ago", 3600 gives "60 minutes ago", and 0 or 1 gives the
        // singular "second ago".
        String photoCreationTime;

        if (time > 604800) {
            if (time / 604800 > 1)
                photoCreationTime = time / 604800 + " weeks ago";
            else
                photoCreationTime = time / 604800 + " week ago";
        } else {
            if (time > 86400) {
                if (time / 86400 > 1)
                    photoCreationTime = time / 86400 + " days ago";
                else
                    photoCreationTime = time / 86400 + " day ago";
            } else {
                if (time > 3600) {
                    if (time / 3600 > 1)
                        photoCreationTime = time / 3600 + " hours ago";
                    else
                        photoCreationTime = time / 3600 + " hour ago";
                } else {
                    if (time > 60) {
                        if (time / 60 > 1)
                            photoCreationTime = time / 60 + " minutes ago";
                        else
                            photoCreationTime = time / 60 + " minute ago";
                    } else {
                        if (time > 1)
                            photoCreationTime = time + " seconds ago";
                        else
                            photoCreationTime = time + " second ago";
                    }
                }
            }
        }
        return photoCreationTime;
    }

    /*
    * This function opens a pop up to ask user if he/she wants to see the profile of some other user
    * in Instagram
    * */
    private void gotoUserProfile(final String username) {
        // Uses the activity stored in context, because a dialog must be shown from an activity
        // context.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Do you want to open " + username + "'s profile in Instagram?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Intent to go to Instagram
                        Uri uri = Uri.parse("http://instagram.com/_u/" + username);
                        Intent instagram = new Intent(Intent.ACTION_VIEW, uri);

                        //Handle browser intent
                        instagram.setPackage("com.instagram.android");

                        if (isInstagramAvailable(instagram)) {
                            context.startActivity(instagram);
                        } else {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + username)));
                        }
                    }
                })
                .setNegativeButton("No", null);

        builder.show();
    }

    /*
    * This function checks the existence of an installed Instagram app on Android device
    * */
    private boolean isInstagramAvailable(Intent intent) {
        final PackageManager packageManager = context.getPackageManager();

        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
        // startActivity needs for this intent to resolve.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }

    /*
    * This function checks the active internet connection
    * */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // offline.
        return activeNetworkInfo != null ? activeNetworkInfo.isConnected() : false;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /*
    * This class sets the adapter for listview to show comment items
    * */
    private class CommentsListAdapter extends ArrayAdapter<CommentsInformationHolder>{
        public CommentsListAdapter() {
            super(CommentsActivity.this,R.layout.comments_listview_items, commentsInformationHolder);
        }

        //Set each item
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This reads the adapter's item, which is the same object as the entry in
            // commentsInformationHolder.
            final CommentsInformationHolder currentComment = getItem(position);

            View itemView = convertView;
            if(itemView==null) {
                itemView = getLayoutInflater().inflate(R.layout.comments_listview_items, parent, false);
            }

            //Set the commenter profile picture
            ImageView userPicture = (ImageView) itemView.findViewById(R.id.user_icon);

            Picasso.with(getContext())
                    .load(currentComment.commentUserPicture)
                    .error(R.drawable.error_icon)
                    .transform(new RoundTransform()).into(userPicture);

            //Set the content of user comment
            TextView commentText = (TextView) itemView.findViewById(R.id.comment_text);

            // The HTML tags add no characters, so the username fills the start of the rendered
            // text. The spans below rely on that range: for "ann" they cover 0 to 3. The comment
            // text is escaped, so any markup in it shows as typed.
            SpannableString ss = new SpannableString(Html.fromHtml("<font color=\"#285176\"><b>"
                    + currentComment.commentUsername + "</b></font> "
                    + TextUtils.htmlEncode(currentComment.commentText)));
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    gotoUserProfile(currentComment.commentUsername);
                }
            };
            ss.setSpan(clickableSpan, 0, currentComment.commentUsername.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorUsername)), 0,
                    currentComment.commentUsername.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            commentText.setText(ss);
            // Without a LinkMovementMethod, the ClickableSpan never receives taps.
            commentText.setMovementMethod(LinkMovementMethod.getInstance());

            //Set the time of creation of the comment
            TextView commentCreationTime = (TextView) itemView.findViewById(R.id.comment_creation_tiom);
            // Both values are in seconds. commentCreationTime must be a decimal Unix time in
            // seconds, or parseLong throws. For example, now 1000100 minus 1000000 gives 100
            // seconds, which displays as "1 minute ago".
            long currentDate = System.currentTimeMillis() / 1000;
            long originalCreationTime = currentDate - Long.parseLong(currentComment.commentCreationTime);

            commentCreationTime.setText(getCreationTime(originalCreationTime));

            //If clicking on user picture, open his/her profile in Instagram
            userPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoUserProfile(currentComment.commentUsername);
                }
            });

            return itemView;
        }
    }
}
