package com.quaviro.sled;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.activity.Guide2Activity;
import com.quaviro.sled.activity.LoginActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start: the stand-in server starts and the app's server-config setting points at it; Android creates
 * BGApplication from the manifest, the launcher opens WelcomeActivity, and its own routing picks the first screen (the
 * guide on a new install). The guide's start button leads to the login screen, where a user of the stand-in's
 * users.json logs in, and the main tabs open. Each screen (and tab) reached is printed (activity and visible texts)
 * and drawn into target/screens/. This is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherReachesFirstScreen() throws Exception {
		TestApp.server();
		TestApp.bindSyncService();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		show(welcome);
		Intent next = waitForNextActivity();
		assertNotNull("the welcome screen routed nowhere", next);
		Activity screen = TestApp.start(next);
		show(screen);
		if (screen instanceof Guide2Activity) {
			// the user swipes to the last page and presses its start button
			ViewPager pager = (ViewPager) screen.findViewById(com.quaviro.sled.authentication.R.id.anim_view);
			pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
			show(screen, "-last");
			for (int i = 0; i < pager.getChildCount(); i++) {
				View start = pager.getChildAt(i).findViewById(com.quaviro.sled.authentication.R.id.start_app);
				if (start.getVisibility() == View.VISIBLE)
					start.performClick();
			}
			next = waitForNextActivity();
			assertNotNull("the guide's start button opened nothing", next);
			screen = TestApp.start(next);
			show(screen);
		}
		assertTrue("not the login screen: " + screen, screen instanceof LoginActivity);
		next = TestApp.submit((LoginActivity) screen, TestApp.USER, TestApp.PASSWORD);
		assertNotNull("the login failed", next);
		while (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
			show(TestApp.start(next));
			next = waitForNextActivity();
			assertNotNull("no main screen after the login", next);
		}
		MainActivity main = (MainActivity) TestApp.start(next);
		show(main);
		// each tab, as the user presses it
		TabActivity.TabMenu tabs = find(main.getWindow().getDecorView(), TabActivity.TabMenu.class);
		for (int i = 1; tabs != null && i < tabs.items.size(); i++) {
			View item = tabs.items.get(i).getMenuItemView();
			item.performClick();
			TestApp.idle();
			// the pressed label fades in where the normal one fades out
			View pressed = item.findViewById(R.id.p_text_view), normal = item.findViewById(R.id.n_text_view);
			assertTrue(pressed.getHeight() > 0 && pressed.getTop() == normal.getTop());
			show(main, "-tab" + i);
		}
	}

	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The welcome screen initialises on a thread of its own, then posts its choice to the main looper, with a delay. */
	static Intent waitForNextActivity() throws InterruptedException {
		return TestApp.nextStartedActivity(30);
	}

	static void show(Activity activity) throws Exception {
		show(activity, "");
	}

	static void show(Activity activity, String suffix) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		System.out.println("SCREEN " + activity.getClass().getName() + suffix + " " + texts);
		int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + suffix + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	public static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
