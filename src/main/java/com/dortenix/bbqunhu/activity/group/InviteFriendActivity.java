/*
 * An activity with no layout or behaviour beyond the default onCreate; TAG holds its class name.
 */
package com.dortenix.bbqunhu.activity.group;

import android.app.Activity;
import android.os.Bundle;

public class InviteFriendActivity extends Activity{
	public static final String TAG = InviteFriendActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
