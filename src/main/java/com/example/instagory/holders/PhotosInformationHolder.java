/*
 * Fills one post's fields from a media JSON object, taking video or image URLs according to its
 * type, and builds a list of author-and-text pairs from the embedded comments. Callers create a
 * holder, call getNewPhotoFromJSONObject once, then read the public fields.
 */
package com.example.instagory.holders;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosInformationHolder {
	public String						mediaUrl;
	public String						username;
	public String						createdTime;
	public String						profilePictureUrl;
	public String						mediaType;
	public String						videoImageUrl;
	public String						caption;
	public String						mediaID;
	public int							commentCount;
	public int							likesCount;
	public int							mediaHeight;
	public boolean						hasLiked;
	public String						postLink;

	public List<PhotoCommentsHolder>	commentsList;

	public void getNewPhotoFromJSONObject(JSONObject photoJSON) throws JSONException {
		Log.i("JSONObject ::: ", photoJSON.toString());
		username          = photoJSON.getJSONObject("user").getString("username");
		postLink          = photoJSON.getString("link");

		// A null or absent caption, or one without text, leaves caption unassigned (null on a
		// fresh holder) instead of throwing.
		if (!photoJSON.isNull("caption") && !photoJSON.getJSONObject("caption").isNull("text"))
			caption = photoJSON.getJSONObject("caption").getString("text");

		hasLiked          = photoJSON.getBoolean("user_has_liked");
		mediaID           = photoJSON.getString("id");
		profilePictureUrl = photoJSON.getJSONObject("user").getString("profile_picture");
		createdTime       = photoJSON.getString("created_time");
		likesCount        = photoJSON.getJSONObject("likes").getInt("count");
		mediaType         = photoJSON.getString("type");
		// For videos, the URL and height come from videos.standard_resolution and the still frame
		// from images. Any other type uses images only and leaves videoImageUrl unassigned.
		if (mediaType.equals("video")) {
			mediaUrl    = photoJSON.getJSONObject("videos").getJSONObject("standard_resolution").getString("url");
			videoImageUrl    = photoJSON.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
			mediaHeight = photoJSON.getJSONObject("videos").getJSONObject("standard_resolution").getInt("height");
		} else {
			mediaUrl    = photoJSON.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
			mediaHeight = photoJSON.getJSONObject("images").getJSONObject("standard_resolution").getInt("height");
		}

		// Without a comments object, commentCount stays 0 and commentsList stays null. The count
		// is read separately from the data array and is not compared with its length.
		if (!photoJSON.isNull("comments")) {
			JSONObject comments = photoJSON.getJSONObject("comments");
			commentCount = comments.getInt("count");
			JSONArray commentsJSON = comments.getJSONArray("data");
			commentsList = new ArrayList<PhotoCommentsHolder>();
			for (int i = 0; i < commentsJSON.length(); i++) {
				JSONObject commentJSON = commentsJSON.getJSONObject(i);
				PhotoCommentsHolder photoCommentsHolder = new PhotoCommentsHolder();
				photoCommentsHolder.parseJSON(commentJSON);
				commentsList.add(photoCommentsHolder);
			}

		}
	}

	/**
	 * This is a non-static inner class, so each instance needs an enclosing
	 * PhotosInformationHolder. It keeps only a comment's author username and text.
	 */
	public class PhotoCommentsHolder {

		public String	commentUsername;
		public String	commentText;

		public void parseJSON(JSONObject commentJSON) throws JSONException {
			commentUsername = commentJSON.getJSONObject("from").getString("username");
			commentText     = commentJSON.getString("text");
		}

	}

}
