/*
 * Shows the About screen by inflating the activity_info layout when the activity is created;
 * nothing else happens here.
 */
package com.pelrovik.volumepower;

import android.app.Activity;
import android.os.Bundle;

import com.pelrovik.volumepowerbutton.R;

/**
 * The About screen.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
	}
}
