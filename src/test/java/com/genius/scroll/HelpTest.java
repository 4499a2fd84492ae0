/*
 * Builds the list screen, clicks its all_switch view, and uses the intent that click started to
 * build the help screen, so the help screen gets exactly what the list sent. assertPages then
 * walks PAGES in order, checking that each image was loaded from the expected drawable and lies
 * strictly to the right of the one before it.
 */
package com.genius.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.lorletro.fdzpq.R;
import com.lorletro.sw001.ListActivity;
import com.lorletro.sw001.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The list's help icon opens the five help pages side by side in a horizontal scroll, in
 * English, or in Chinese where the language string is "cn".
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	/**
	 * Order matters: PAGES[i] is paired with the i-th drawable passed to assertPages, and each
	 * later entry must sit further right.
	 */
	static final int[] PAGES = { R.id.help_f1, R.id.help_f2, R.id.help_f3, R.id.help_f4, R.id.help_f5 };

	@Test
	public void listOpensEnglishHelp() {
		assertPages(R.drawable.ic_help_en1, R.drawable.ic_help_en2, R.drawable.ic_help_en3, R.drawable.ic_help_en4,
				R.drawable.ic_help_en5);
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseHelpWhereLanguageIsCn() {
		// The zh qualifier runs this test under a Chinese resource configuration, where the cn
		// drawables are expected.
		assertPages(R.drawable.ic_help_cn1, R.drawable.ic_help_cn2, R.drawable.ic_help_cn3, R.drawable.ic_help_cn4,
				R.drawable.ic_help_cn5);
	}

	private static void assertPages(int... drawables) {
		Tag.bind();
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		list.findViewById(R.id.all_switch).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(SwitchViewDemoActivity.class.getName(), intent.getComponent().getClassName());
		SwitchViewDemoActivity help = Robolectric.buildActivity(SwitchViewDemoActivity.class, intent).setup().get();
		HorizontalScrollView scroll = (HorizontalScrollView) help.findViewById(R.id.ScrollLayout);
		// Starts below any window x, so a first page at 0 passes; two pages at the same x, say 0
		// and 0, would fail the strict check.
		int left = -1;
		for (int i = 0; i < PAGES.length; i++) {
			ImageView page = (ImageView) scroll.findViewById(PAGES[i]);
			assertEquals(drawables[i], shadowOf(page.getDrawable()).getCreatedFromResId());
			int[] at = new int[2];
			page.getLocationInWindow(at);
			assertTrue(at[0] > left);
			left = at[0];
		}
	}
}
