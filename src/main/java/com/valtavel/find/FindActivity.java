/*
 * Activity that adds nothing to BaseActivity; onCreate only calls the superclass.
 */
package com.valtavel.find;

import android.os.Bundle;

import com.valtavel.app.BaseActivity;

public class FindActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
