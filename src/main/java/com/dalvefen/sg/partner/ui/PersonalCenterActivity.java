package com.dalvefen.sg.partner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.utils.WorkflowManager;

/**
 * Personal centre: opens the member's details (and from there the password change), the list of
 * the member's glasses, and logs out.
 */
public class PersonalCenterActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_personal_center);
		WorkflowManager.pushActivity(this);
	}

	public void onPersonalInfo(View v) {
		startActivity(new Intent(this, MemberDetailActivity.class));
	}

	public void onDeviceList(View v) {
		startActivity(new Intent(this, DeviceInfoListActivity.class));
	}

	/**
	 * Logs out as the exit of MemberDetailActivity does: clears the member and the screens pushed to
	 * WorkflowManager, this one included, closes the glasses link and opens the login screen.
	 */
	public void onExit(View v) {
		resetMember();
		if (mInstance != null && mInstance.isBound())
			mInstance.getInstance().close();
		startActivity(new Intent(this, LoginActivity.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
