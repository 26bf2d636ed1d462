/*
 * Lists the users stored locally in one category and lets each be removed after a confirmation
 * dialog. onActivityCreated reads the category id, name and token from the activity's intent
 * extras, loads the members from DatabaseAdapter in one call, and either shows the empty message
 * or binds them to the adapter. A confirmed removal deletes the user from the database and from
 * the shown list together, and reveals the empty message once the last user is gone.
 */
package com.example.instagory;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.instagory.activities.ListOfUsersInCategoryActivity;
import com.example.instagory.activities.UsersCategoryAndFollowing;
import com.example.instagory.holders.UsersInformationHolder;
import com.example.instagory.utilities.DatabaseAdapter;
import com.example.instagory.utilities.RoundTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class UsersInCategoryFragment extends Fragment {

    public static ListOfUsersInCategoryActivity listOfUsersInCategoryActivity = null;
    ListView usersListView;
    ArrayAdapter<UsersInformationHolder> usersAdapter;
    /**
     * Replaced by the database result in onActivityCreated before the adapter is built, so the
     * adapter wraps that returned list, not this initial empty one.
     */
    private List<UsersInformationHolder> allUsers = new ArrayList<UsersInformationHolder>();

    // category information
    int categoryID;
    String categoryName;
    String ACCESS_TOKEN;
    DatabaseAdapter databaseAdapter;
    boolean isChanged = false;

    // other information
    TextView noPeople;
    /**
     * Set only when the category has users; the remove dialog needs it, and remove buttons exist
     * only in that case.
     */
    Context context;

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

        Bundle b = getActivity().getIntent().getExtras();
        categoryID = b.getInt("category_id");
        categoryName = b.getString("category_name");
        ACCESS_TOKEN = b.getString("access_token");
        isChanged = b.getBoolean("is_changed", false);

        // get users from category
        databaseAdapter = new DatabaseAdapter(getActivity());
        // Read once each time the activity is created, so the list shows the database as it was at
        // that moment.
        allUsers = databaseAdapter.getCategorysUsers(categoryID);

        // Looked up in this fragment's own view: the fragment it replaced may still be in the holder.
        noPeople = (TextView)getView().findViewById(R.id.message_text);

        // this category does not contain any users
        if (allUsers.size() == 0) {
            noPeople.setVisibility(View.VISIBLE);
        }

        else {
            context = getActivity();

            usersListView = (ListView)getView().findViewById(R.id.list);

            // show users in the category
            usersAdapter = new UsersListAdapter();
            usersListView.setAdapter(usersAdapter);

        } // end else

    } // end onActivityCreated





    // This class defines list view items
    private class UsersListAdapter extends ArrayAdapter<UsersInformationHolder> {

        public UsersListAdapter() {
            // allUsers is the adapter's backing list, so remove in the dialog deletes from it
            // directly.
            super(getActivity(), R.layout.users_listview_items, allUsers);
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // user information
            View itemView = convertView;

            if(itemView == null){
                itemView = getActivity().getLayoutInflater().inflate(R.layout.users_listview_items, parent, false);
            }

            // Not captured by the listener; the dialog looks the user up again by position when
            // Yes is pressed.
            UsersInformationHolder currentuser = allUsers.get(position);
            final int userID = currentuser.getUserID();
            final String username = currentuser.getUsername();
            final String userFullname = currentuser.getUserFullName();
            final String userPicture = currentuser.getUserProfilePicture();

            ImageView userProfilePicture = (ImageView)itemView.findViewById(R.id.user_icon);
            Picasso.with(getContext()).load(userPicture).error(R.drawable.error_icon).transform(new RoundTransform()).into(userProfilePicture);

            TextView usernameTxt = (TextView)itemView.findViewById(R.id.username);
            usernameTxt.setText(username);

            TextView userFullNameTxt = (TextView)itemView.findViewById(R.id.user_fullname);
            userFullNameTxt.setText(userFullname);

            //set a category
            FrameLayout addToCategoryButton = (FrameLayout)itemView.findViewById(R.id.add_to_category);

            addToCategoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Remove from " + categoryName)
                            .setMessage("Are you sure you want to remove " + username + "?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // delete from the category
                                    databaseAdapter.removeUserFromCategory(categoryID, userID);
                                    // Uses the position this row was drawn with;
                                    // notifyDataSetChanged redraws the rows, so later clicks
                                    // capture the shifted positions.
                                    usersAdapter.remove(allUsers.get(position));
                                    usersAdapter.notifyDataSetChanged();

                                    // Example: removing the only user drops the count from 1 to 0,
                                    // so the message is shown over the now empty list.
                                    if (usersAdapter.getCount() == 0) {
                                        noPeople.setVisibility(View.VISIBLE);
                                    }
                                    UsersCategoryAndFollowing.setIsChanged();
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
            });

            // set the icon for plus or minus for users to be added or deleted from the category
            boolean existsInCategory = databaseAdapter.isInThisCategory(categoryID, userID);
            final ImageView addToCategoryIcon = (ImageView)itemView.findViewById(R.id.add_to_category_icon);
            if (existsInCategory) {
                addToCategoryIcon.setImageResource(R.drawable.icon_remove_user);
            }
            else {
                addToCategoryIcon.setImageResource(R.drawable.icon_add_user);
            }

            return itemView;
        }
    }







} // end class
