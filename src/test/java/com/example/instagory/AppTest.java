package com.example.instagory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.instagory.stubs.InstagramApiStub;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric against the Instagram API stand-in of stubs/, which serves each
 * test the data set below unless the test swaps in another.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String TOKEN = "token-of-you";
	protected static InstagramApiStub stub;

	/** you (1) follows ann, bob, cleo, dan and eve; ages are in seconds. */
	protected static final String DATA = """
			{"page_size": 3, "signs_in": 1, "tokens": {"token-of-you": 1},
			 "users": [{"id": 1, "username": "you", "full_name": "You"}, {"id": 2, "username": "ann", "full_name": "Ann Lee"},
			  {"id": 3, "username": "bob", "full_name": "Bob Stone"}, {"id": 4, "username": "cleo", "full_name": "Cleo Park"},
			  {"id": 5, "username": "dan", "full_name": "Dan Ruiz"}, {"id": 6, "username": "eve", "full_name": "Eve Cho"}],
			 "follows": {"1": [2, 3, 4, 5, 6]},
			 "media": [
			  {"id": "m1", "user": 2, "type": "image", "caption": "Lunch", "age": 10900, "likes": [1, 3],
			   "comments": [{"from": 3, "text": "Nice", "age": 300}, {"from": 4, "text": "Yum", "age": 200},
			                {"from": 5, "text": "Where?", "age": 100}]},
			  {"id": "m2", "user": 3, "type": "video", "caption": null, "age": 20000, "likes": [2],
			   "comments": [{"from": 2, "text": "Wow", "age": 19000}]},
			  {"id": "m3", "user": 4, "type": "image", "caption": "Park", "age": 200000, "likes": [], "comments": []},
			  {"id": "m4", "user": 5, "type": "image", "caption": "Shop", "age": 1300000, "likes": [], "comments": []},
			  {"id": "m5", "user": 2, "type": "image", "caption": "Beach", "age": 2000000, "likes": [], "comments": []}]}
			""";

	@Before
	public void serveData() throws Exception {
		if (stub == null) {
			stub = new InstagramApiStub(new JSONObject(DATA));
			// Read once, when the app first loads InstagramApp.
			System.setProperty("instagram.api.url", stub.url());
		} else {
			stub.setData(new JSONObject(DATA));
		}
	}

	/** Serves the test data with more media items, each {"id": ..., "user": ..., ...}. */
	protected static void serveWith(String... media) throws JSONException {
		JSONObject data = new JSONObject(DATA);
		for (String item : media)
			data.getJSONArray("media").put(new JSONObject(item));
		stub.setData(data);
	}

	protected static <T extends Activity> T start(Class<T> activity, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
		for (int i = 0; i < extras.length; i += 2)
			if (extras[i + 1] instanceof Integer)
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
		return activity.cast(follow(intent));
	}

	/** Starts the activity that an intent names, as Android would. */
	protected static Activity follow(Intent intent) {
		try {
			Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(activity, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper run, with the clock moving, until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Waits until the list shows at least count rows and returns row i, as laid out on screen. */
	protected static View row(ListView list, int count, int i) throws InterruptedException {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= count);
		layout(list, 20000);
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** Lays the list out on a screen 320 px wide and height px tall. */
	protected static void layout(ListView list, int height) {
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, height);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Drags the list, on a screen 480 px tall, by dy px as a finger would. */
	protected static void scrollBy(AbsListView list, int dy) {
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.scrollListBy(dy);
	}

	/** Drags the list, on a screen 480 px tall, until its last row shows. */
	protected static void scrollToEnd(ListView list) {
		layout(list, 480);
		while (list.getLastVisiblePosition() < list.getAdapter().getCount() - 1)
			scrollBy(list, 400);
	}

	/** Taps a button of the dialog shown last. */
	protected static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
