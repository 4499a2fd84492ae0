package com.genius.scroll;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.lorletro.fdzpq.R;

/**
 * Help screen: the five help pages side by side in a horizontal scroll, in Chinese where the
 * language string is "cn" and in English otherwise.
 */
public class SwitchViewDemoActivity extends Activity {

	/**
	 * The three arrays are index-aligned: view HELP_IDS[i] gets picture i, so all must have the
	 * same length.
	 */
	private static final int[] HELP_IDS = { R.id.help_f1, R.id.help_f2, R.id.help_f3, R.id.help_f4, R.id.help_f5 };
	private static final int[] HELP_EN = { R.drawable.ic_help_en1, R.drawable.ic_help_en2, R.drawable.ic_help_en3,
			R.drawable.ic_help_en4, R.drawable.ic_help_en5 };
	private static final int[] HELP_CN = { R.drawable.ic_help_cn1, R.drawable.ic_help_cn2, R.drawable.ic_help_cn3,
			R.drawable.ic_help_cn4, R.drawable.ic_help_cn5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The string comes from resources, so it follows the device's configuration. Any value
		// other than "cn" gets the English pictures.
		int[] pages = "cn".equals(getString(R.string.language)) ? HELP_CN : HELP_EN;
		for (int i = 0; i < HELP_IDS.length; i++) {
			((ImageView) findViewById(HELP_IDS[i])).setImageResource(pages[i]);
		}
	}
}
