package com.welnetra.mobile.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.torrerel.app.RunningApp;
import com.welnetra.mobile.util.LoaderImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A stage's photos, past the purchase gate (a PRO user): a grid of the stage's photos, loaded from
 * the server; a photo opens the slide show at that photo, shown large.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StagePhotosTest {
	private RunningApp app;

	@After
	public void tearDown() {
		if (app != null)
			app.stop();
	}

	@Test
	public void photosShowAsAGridAndASlideShow() throws Exception {
		// a PRO user: the purchase as the store marks it
		RunningApp.settings().edit().putString("pro_yearly_purchased", "true").commit();
		app = RunningApp.start();

		app.openLink("stages/1/photos");
		app.waitFor("stage 1's photos", () -> grid() != null && grid().getCount() == 2 && loadedImages(grid()) == 2);
		assertEquals("Photos", app.visibleTexts().get(0));

		grid().performItemClick(grid().getChildAt(1), 1, 0);
		app.settle();
		ViewPager pager = find(app.activity.getWindow().getDecorView(), ViewPager.class);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		app.waitFor("the large photo", () -> loadedImages(pager) >= 1);
	}

	private GridView grid() {
		return find(app.activity.getWindow().getDecorView(), GridView.class);
	}

	/** The photos of the view that have loaded their image. */
	private static int loadedImages(View view) {
		if (view instanceof ImageView && view.getParent() instanceof LoaderImageView)
			return ((ImageView) view).getDrawable() != null ? 1 : 0;
		int count = 0;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				count += loadedImages(((ViewGroup) view).getChildAt(i));
		return count;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown())
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
