/*
 * Signs the user in to Instagram through InstagramApp and hands the resulting access token to
 * MainPhotosListViewActivity. A token saved earlier in the "Instagory_Preferences" shared
 * preferences skips the login screen entirely. Otherwise the login button starts authorization.
 * The listener's onSuccess then saves the new token and opens the same screen, while onFail shows
 * the error as a toast.
 */
package com.example.instagory.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.example.instagory.R;
import com.example.instagory.instegram.InstagramApp;

public class MainActivity extends Activity {

	private static InstagramApp instagramApp;
	private static String ACCESS_TOKEN;
	private static final String INSTAGRAM_CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
	private static final String INSTAGRAM_CLIENT_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";
	private static final String INSTAGRAM_CALLBACK_URL = "instagram://connect";
	private static final String SHARED = "Instagory_Preferences";
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/centabel.ttf");  
		
		instagramApp = new InstagramApp(this, INSTAGRAM_CLIENT_ID, INSTAGRAM_CLIENT_SECRET, INSTAGRAM_CALLBACK_URL);
		// The listener is registered before the button can call authorize(), so the result reaches
		// onSuccess or onFail.
		instagramApp.setListener(listener);
		
		sharedPref = getSharedPreferences(SHARED, Context.MODE_PRIVATE);
		// The editor is created here and used later by the listener, so onSuccess relies on
		// onCreate having run first.
		editor = sharedPref.edit();
		ACCESS_TOKEN = sharedPref.getString("access_token", null);
		if(ACCESS_TOKEN != null){
			Intent mainPhotosListViewIntent =new Intent(MainActivity.this, MainPhotosListViewActivity.class);
			mainPhotosListViewIntent.putExtra("access_token",MainActivity.ACCESS_TOKEN);
			startActivity(mainPhotosListViewIntent);
			// Finishing removes the login screen from the back stack, so Back from the photos
			// screen does not return here.
			finish();
		}else{
			// The custom font is applied only on this path, since the other path leaves the screen
			// at once.
			Button button = (Button) findViewById(R.id.login);
			button.setTypeface(font);
			
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					instagramApp.authorize();
				}
			});
		}

	}

	InstagramApp.OAuthAuthenticationListener listener = new InstagramApp.OAuthAuthenticationListener() {
		@Override
		public void onSuccess() {
			ACCESS_TOKEN = instagramApp.getAccessToken();
			editor.putString("access_token", ACCESS_TOKEN);
			// commit() writes synchronously, so the token is stored before the next screen starts.
			editor.commit();
			Intent mainPhotosListViewIntent =new Intent(MainActivity.this, MainPhotosListViewActivity.class);
			mainPhotosListViewIntent.putExtra("access_token",ACCESS_TOKEN);
			startActivity(mainPhotosListViewIntent);
			finish();
		}

		@Override
		public void onFail(String error) {
			Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
		}
	};

}
