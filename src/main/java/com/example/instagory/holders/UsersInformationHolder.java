/*
 * Carries one user's id, username, full name and picture string, plus an isAdded flag, as a plain
 * value for user lists.
 */
package com.example.instagory.holders;

/**
 * One Instagram user in a list; isAdded tells whether the user is in the category shown.
 */
public class UsersInformationHolder {

	private int		userID;
	private String	username;
	private String	userFullName;
	private String	userProfilePicture;
	private boolean	isAdded;

	public UsersInformationHolder(int userID, String username, String userFullName, String userProfilePicture,
			boolean isAdded) {
		this.userID = userID;
		this.username = username;
		this.userFullName = userFullName;
		this.userProfilePicture = userProfilePicture;
		this.isAdded = isAdded;
	}

	public int getUserID() {
		return userID;
	}

	public String getUsername() {
		return username;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public String getUserProfilePicture() {
		return userProfilePicture;
	}

	public boolean isAdded() {
		return isAdded;
	}

	/**
	 * This is the only setter: the constructor fixes every other field, so toggling membership
	 * changes just this flag on the same object.
	 */
	public void setAdded(boolean isAdded) {
		this.isAdded = isAdded;
	}
}
