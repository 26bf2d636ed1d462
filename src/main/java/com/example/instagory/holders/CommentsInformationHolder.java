/*
 * Copies one comment's JSON object into public string fields: text, creation time and id come from
 * the top level, and the author's username, picture, id and full name come from the nested "from"
 * object.
 */
package com.example.instagory.holders;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsInformationHolder {

	public String	commentText;
	public String	commentUsername;
	public String	commentUserPicture;
	public String	commentCreationTime;
	public String	commentID;
	public String	commentuserID;
	public String	commentUserFullname;

	/**
	 * Any missing key throws JSONException partway through, leaving the fields assigned before it
	 * set.
	 */
	public void getCommentsInformation(JSONObject commentJSON) throws JSONException {
		commentText         = commentJSON.getString("text");
		commentCreationTime = commentJSON.getString("created_time");
		commentID           = commentJSON.getString("id");
		commentUsername     = commentJSON.getJSONObject("from").getString("username");
		commentUserPicture  = commentJSON.getJSONObject("from").getString("profile_picture");
		commentuserID       = commentJSON.getJSONObject("from").getString("id");
		commentUserFullname = commentJSON.getJSONObject("from").getString("full_name");
	}
}
