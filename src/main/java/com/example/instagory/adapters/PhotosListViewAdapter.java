/*
 * Binds a list of PhotosInformationHolder items to feed rows. Each row shows a header with a round
 * profile picture, a relative age, a like line, an optional caption, either a photo or an inline
 * video sized to a screenWidth square, and up to two comments. Rows are recycled: child views are
 * looked up once and cached in a ViewHolder stored as the row's tag, and each bind sets visibility
 * on both sides of every branch so a reused row drops the previous item's state. Taps on
 * usernames, the like icon, the like count and the comments link open a confirm dialog or start
 * ListOfLikesActivity or CommentsActivity, passing the media id and the access token. Private
 * helpers send like and unlike requests on background threads, and another reads a response stream
 * into a string.
 */
package com.example.instagory.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.instagory.R;
import com.example.instagory.activities.CommentsActivity;
import com.example.instagory.activities.ListOfLikesActivity;
import com.example.instagory.holders.PhotosInformationHolder;
import com.example.instagory.instegram.InstagramApp;
import com.example.instagory.utilities.RoundTransform;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class PhotosListViewAdapter extends ArrayAdapter<PhotosInformationHolder> {

	public static final String TAG = PhotosListViewAdapter.class.getName();
	/**
	 * Pixel size used as both width and height of the photo and video views, which makes each item
	 * a square as wide as this value.
	 */
	int screenWidth;
	Context context;
	/**
	 * Passed as an extra to the activities started from rows and sent with the like and unlike
	 * requests.
	 */
	String ACCESS_TOKEN;

	public PhotosListViewAdapter(Context context, List<PhotosInformationHolder> photosList, String ACCESS_TOKEN,
			int screenWidth) {
		// The layout id given to super is not used for inflation by ArrayAdapter here, because
		// getView inflates the same layout itself.
		super(context, R.layout.photos_listview_items, photosList);
		this.context = context;
		this.ACCESS_TOKEN = ACCESS_TOKEN;
		this.screenWidth = screenWidth;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Held as final so the click listeners created below refer to this row's item; those
		// listeners are set again on every bind, so a recycled row does not keep handlers for its
		// old item.
		final PhotosInformationHolder media = getItem(position);
		ViewHolder viewHolder;

		// Only a newly inflated row pays for the findViewById lookups; a recycled row gets its
		// ViewHolder back from the tag.
		if (convertView == null) {

			convertView = LayoutInflater.from(getContext()).inflate(R.layout.photos_listview_items, parent, false);

			// initialize the fields
			viewHolder = new ViewHolder();
			viewHolder.usernamePictureHeader = (RelativeLayout) convertView.findViewById(R.id.username_picture_header);
			viewHolder.captionUsername = (TextView) convertView.findViewById(R.id.caption_username);
			viewHolder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
			viewHolder.videoImage = (ImageView) convertView.findViewById(R.id.video_image);
			viewHolder.videoView = (VideoView) convertView.findViewById(R.id.video_view);
			viewHolder.videoViewholder = (FrameLayout) convertView.findViewById(R.id.videoview_holder);
			viewHolder.videoImageholder = (FrameLayout) convertView.findViewById(R.id.video_image_holder);
			viewHolder.playPauseIcon = (ImageView) convertView.findViewById(R.id.play_pause_icon);
			viewHolder.tvCaption = (TextView) convertView.findViewById(R.id.tvCaption);
			viewHolder.userProfilePicture = (ImageView) convertView.findViewById(R.id.imgHeaderUserProfile);
			viewHolder.usernameInHeader = (TextView) convertView.findViewById(R.id.usernameInHeader);
			viewHolder.likeButton = (ImageView) convertView.findViewById(R.id.like_button);
			viewHolder.tvLikes = (TextView) convertView.findViewById(R.id.tvLikes);
			viewHolder.photoCreationTime = (TextView) convertView.findViewById(R.id.tvCreationTime);
			viewHolder.viewAllComments = (TextView) convertView.findViewById(R.id.view_all_comments);
			viewHolder.firstCommentUsername = (TextView) convertView.findViewById(R.id.first_comment_username);
			viewHolder.firstComment = (TextView) convertView.findViewById(R.id.first_comment);
			viewHolder.secondCommentUsername = (TextView) convertView.findViewById(R.id.second_comment_username);
			viewHolder.secondComment = (TextView) convertView.findViewById(R.id.second_comment);

			// set the holder
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// set username
		viewHolder.usernameInHeader.setText(media.username);

		// set profile picture
		Picasso.with(getContext()).load(media.profilePictureUrl).error(R.drawable.error_icon).transform(new RoundTransform())
				.into(viewHolder.userProfilePicture);

		// go to user profile when the user clicks on the username
		// or image
		viewHolder.usernamePictureHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoUserProfile(media.username);
			}
		});

		// calculate how many days, hours or minutes ago was the photo created
		// then set the value to the text view
		long originalCreationTime = System.currentTimeMillis() / 1000L - Long.parseLong(media.createdTime);
		viewHolder.photoCreationTime.setText(getPhotoCreationTime(originalCreationTime));

		// get and set the like icon for the user
		if (media.hasLiked)
			viewHolder.likeButton.setImageResource(R.drawable.red_like_icon);
		else
			viewHolder.likeButton.setImageResource(R.drawable.nonselected_like_icon);
		// The tap does not change like state; the dialog only offers to open the post link through
		// an ACTION_VIEW intent.
		viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
				dialog.setTitle("Coming soon");
				dialog.setMessage("The like function will come soon for this app. Would you like to open the post " +
						"link in Instagram?");
				dialog.setPositiveButton("Open link", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(media.postLink));
						context.startActivity(browserIntent);
					}
				});
				dialog.setNegativeButton("Cancel", null);
				dialog.show();
			}
		});

		// set the like text
		String likesText = "\u2665 " + media.likesCount + " like";
		if (media.likesCount > 1)
			likesText += "s";
		viewHolder.tvLikes.setText(likesText);

		// open likes list activity
		viewHolder.tvLikes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ListOfLikesActivity.class);
				intent.putExtra("media_id", media.mediaID);
				intent.putExtra("access_token", ACCESS_TOKEN);
				context.startActivity(intent);
			}
		});

		// setting a caption
		if (media.caption != null) {
			viewHolder.captionUsername.setVisibility(View.VISIBLE);
			viewHolder.tvCaption.setVisibility(View.VISIBLE);
			viewHolder.captionUsername.setText(media.username + " ");
			viewHolder.tvCaption.setText(media.caption);
			viewHolder.captionUsername.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoUserProfile(media.username);
				}
			});
		} else {
			viewHolder.captionUsername.setVisibility(View.GONE);
			viewHolder.tvCaption.setVisibility(View.GONE);
		}

		// making video visible and photo invisible if it is a video
		if (media.mediaType.equals("video")) {
			viewHolder.imgPhoto.setVisibility(View.GONE);
			viewHolder.videoViewholder.setVisibility(View.VISIBLE);
			viewHolder.videoView.setVisibility(View.GONE);
			viewHolder.videoImage.setVisibility(View.VISIBLE);
			viewHolder.playPauseIcon.setVisibility(View.GONE);
			// The tag tracks playback: 1 after a start, 0 after a pause or when the clip
			// completes.
			viewHolder.videoView.setTag(1);
			// set video thumbnail
			Picasso.with(getContext()).load(media.videoImageUrl).into(viewHolder.videoImage);

			Uri videoUri = Uri.parse(media.mediaUrl);
			viewHolder.videoView.setVideoURI(videoUri);
			// The chained assignment sets the width to screenWidth and then the height to that
			// same width, making the video area square; the thumbnail holder below gets the same
			// size.
			viewHolder.videoView.getLayoutParams().height = viewHolder.videoView.getLayoutParams().width = screenWidth;
			viewHolder.videoImageholder.getLayoutParams().height = viewHolder.videoImageholder.getLayoutParams().width = screenWidth;

			// Final copy, so the anonymous listeners can reach this row's views.
			final ViewHolder holder = viewHolder;
			// return the video fields to start state
			viewHolder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					holder.videoView.seekTo(0);
					holder.videoView.pause();
					holder.videoView.setTag(0);
					holder.videoImage.setVisibility(View.VISIBLE);
					holder.videoView.setVisibility(View.GONE);
				}
			});

			// start or pause the video
			viewHolder.videoImageholder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.videoImage.setVisibility(View.GONE);
					holder.videoView.setVisibility(View.VISIBLE);
					if (holder.videoView.isPlaying()) {
						holder.videoView.pause();
						holder.videoView.setTag(0);
						holder.playPauseIcon.setVisibility(View.VISIBLE);
						holder.playPauseIcon.setImageResource(R.drawable.pause_icon);
					} else {
						holder.playPauseIcon.setVisibility(View.GONE);
						holder.videoView.setVisibility(View.VISIBLE);
						holder.videoImage.setVisibility(View.GONE);
						holder.videoView.start();
						holder.videoView.setTag(1);
					}
				}
			});
		} else {// if it is a photo, set the "imgPhoto" field visible
			viewHolder.imgPhoto.setVisibility(View.VISIBLE);
			viewHolder.videoViewholder.setVisibility(View.GONE);
			viewHolder.videoView.setVisibility(View.GONE);
			// setting the photo as the screen size (we SQUARE the size for both sides of the photo)
			Picasso.with(getContext()).load(media.mediaUrl).into(viewHolder.imgPhoto);
			viewHolder.imgPhoto.getLayoutParams().height = viewHolder.imgPhoto.getLayoutParams().width = screenWidth;
		}

		// open all comments activity
		if (media.commentCount > 2) {
			viewHolder.viewAllComments.setVisibility(View.VISIBLE);
			viewHolder.viewAllComments.setText("view all " + media.commentCount + " comments");
			viewHolder.viewAllComments.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CommentsActivity.class);
					intent.putExtra("media_id", media.mediaID);
					intent.putExtra("access_token", ACCESS_TOKEN);
					context.startActivity(intent);
				}
			});
		} else {
			viewHolder.viewAllComments.setVisibility(View.GONE);
		}

		// set the first and second comments
		if (media.commentsList != null) {
			if (media.commentsList.size() > 0) {
				viewHolder.firstCommentUsername.setVisibility(View.VISIBLE);
				viewHolder.firstComment.setVisibility(View.VISIBLE);
				final PhotosInformationHolder.PhotoCommentsHolder comment1 = media.commentsList.get(0);
				viewHolder.firstCommentUsername.setText(comment1.commentUsername + " ");
				viewHolder.firstCommentUsername.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoUserProfile(comment1.commentUsername);
					}
				});
				viewHolder.firstComment.setText(comment1.commentText);

				if (media.commentsList.size() > 1) {
					viewHolder.secondCommentUsername.setVisibility(View.VISIBLE);
					viewHolder.secondComment.setVisibility(View.VISIBLE);
					final PhotosInformationHolder.PhotoCommentsHolder comment2 = media.commentsList.get(1);
					viewHolder.secondCommentUsername.setText(comment2.commentUsername + " ");
					viewHolder.secondCommentUsername.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							gotoUserProfile(comment2.commentUsername);
						}
					});
					viewHolder.secondComment.setText(comment2.commentText);
				} else {
					viewHolder.secondCommentUsername.setVisibility(View.GONE);
					viewHolder.secondComment.setVisibility(View.GONE);
				}
			} else {
				viewHolder.firstCommentUsername.setVisibility(View.GONE);
				viewHolder.firstComment.setVisibility(View.GONE);
				viewHolder.secondCommentUsername.setVisibility(View.GONE);
				viewHolder.secondComment.setVisibility(View.GONE);
			}
		} else {
			viewHolder.firstCommentUsername.setVisibility(View.GONE);
			viewHolder.firstComment.setVisibility(View.GONE);
			viewHolder.secondCommentUsername.setVisibility(View.GONE);
			viewHolder.secondComment.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * To store the fields
	 */
	private static class ViewHolder {
		/**
		 * Child views found once per inflated row, so rebinding needs no further lookups.
		 */
		TextView usernameInHeader;
		ImageView imgPhoto, videoImage, likeButton, playPauseIcon, userProfilePicture;
		VideoView videoView;
		FrameLayout videoViewholder, videoImageholder;
		TextView tvCaption, tvLikes, photoCreationTime, captionUsername, viewAllComments, firstCommentUsername,
				firstComment, secondCommentUsername, secondComment;
		RelativeLayout usernamePictureHeader;
	}

	/**
	 * go to the user profile
	 */
	private void gotoUserProfile(final String username) {
		// Confirms first. On "Yes" it builds a "_u/" profile link bound to the Instagram app
		// package; if no activity resolves that intent, it opens the plain profile URL with no
		// package, so any handler such as a browser can take it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Do you want to open " + username + "'s profile in Instagram?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Uri uri = Uri.parse("http://instagram.com/_u/" + username);
						Intent instagram = new Intent(Intent.ACTION_VIEW, uri);

						instagram.setPackage("com.instagram.android");

						if (isInstagramAvailable(instagram)) {
							context.startActivity(instagram);
						} else {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/"
									+ username)));
						}
					}
				}).setNegativeButton("No", null).show();

	}

	/**
	 * checks if instagram is available
	 */
	private boolean isInstagramAvailable(Intent instagram) {
		PackageManager manager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
		// ones startActivity can launch for this intent; an empty list means the app is absent or
		// cannot handle the link.
		List<ResolveInfo> infos = manager.queryIntentActivities(instagram, PackageManager.MATCH_DEFAULT_ONLY);
		return infos.size() > 0;
	}

	/**
	 * calculate using the given second how many weeks, days, hours, minutes or seconds ago was the photo posted
	 */
	public String getPhotoCreationTime(long originalCreationTime) {
		String photoCreationTime;
		// The comparisons are strict and the divisions truncate. A negative age, such as a
		// creation time ahead of the device clock, gives "now". For example, 90000 is above 86400
		// and gives 90000/86400 = 1, so "1d". Exactly 86400 falls through to hours and gives
		// "24h".
		if (originalCreationTime < 0)
			photoCreationTime = "now";
		else if (originalCreationTime > 7 * 24 * 60 * 60)
			photoCreationTime = originalCreationTime / (7 * 24 * 60 * 60) + "w";
		else if (originalCreationTime > 24 * 60 * 60)
			photoCreationTime = originalCreationTime / (24 * 60 * 60) + "d";
		else if (originalCreationTime > 60 * 60)
			photoCreationTime = originalCreationTime / (60 * 60) + "h";
		else if (originalCreationTime > 60)
			photoCreationTime = originalCreationTime / 60 + "m";
		else
			photoCreationTime = originalCreationTime + "s";
		return photoCreationTime;
	}

	/**
	 * like the image using its id
	 */
	private void likeMedia(final String mediaID) {
		// The request runs on its own thread because Android rejects network calls on the main
		// thread. The token goes in the POST body, and the response is read in full but discarded.
		// Any exception is only printed.
		Thread t = new Thread() {
			public void run() {
				try {
					URL url = new URL(InstagramApp.API_URL + "/v1/media/" + mediaID + "/likes");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					String data = "access_token=" + ACCESS_TOKEN;
					OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
					writer.write(data);
					writer.flush();
					InputStream is = conn.getInputStream();
					streamToString(is);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * unlike the image using its id
	 */
	private void unlikeMedia(final String mediaID) {
		Thread t = new Thread() {
			public void run() {
				// The token goes in the query string because this request sends a DELETE with no
				// body. Reading the response code makes the request complete, and the connection
				// is released in finally.
				URL url = null;
				try {
					url = new URL(InstagramApp.API_URL + "/v1/media/" + mediaID + "/likes?access_token="
							+ ACCESS_TOKEN);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
				HttpURLConnection httpCon = null;
				try {
					httpCon = (HttpURLConnection) url.openConnection();
					httpCon.setRequestMethod("DELETE");
					httpCon.getResponseCode();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (httpCon != null) {
						httpCon.disconnect();
					}
				}
			}
		};
		t.start();
	}

	/**
	 * convert the input stream to a string
	 */
	private String streamToString(InputStream stream) throws IOException {
		// A null stream gives "". readLine strips line terminators and none are added back, so
		// "a\nb" becomes "ab". The stream is closed in finally even when reading throws.
		String result = "";
		if (stream != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
			} finally {
				stream.close();
			}
			result = sb.toString();
		}
		return result;
	}

}
