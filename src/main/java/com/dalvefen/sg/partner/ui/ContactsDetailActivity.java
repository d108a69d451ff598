/*
 * Shows and edits the contact that MyGlassHelper holds as current. onCreate binds the views from
 * that contact and the current member. The options menu uploads the edited name, default phone and
 * picture, and a delete button asks for confirmation before sending a delete request. Both
 * requests go through mService with a WebResponse that wraps mHandler, and the handler built in
 * getDrabenorHandler reacts to the replies by updating the local list and database and closing the
 * screen. Tapping a phone row moves the default-phone marker, and list_phoneView keeps every
 * inflated row so onClick can reach all of them.
 */
package com.dalvefen.sg.partner.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabenor.framework.http.HttpUrl;
import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.http.DownloaderImpl;
import com.drabenor.sg.partner.http.HttpService;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.ui.controls.MyDialog;
import com.dalvefen.sg.partner.utils.DrabenorHandler;
import com.dalvefen.sg.shared.controls.Roboto.RobotoTextView;
import com.dalvefen.sg.shared.models.Member;
import com.dalvefen.sg.shared.models.MyContact;
import com.dalvefen.sg.shared.models.PhoneType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactsDetailActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private LinearLayout ll_userphone;
	private ImageView img_contact;
	private RobotoTextView txt_default_sms_phone;
	private EditText edt_displayname;
	private Member member;
	DownloaderImpl downloader;
	/**
	 * Stays null when MyGlassHelper has no current contact; the save and delete paths check it and
	 * do nothing in that case.
	 */
	MyContact myContact = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_contact_detail);
		downloader = HttpService.getHttpService().getDownloader(this);
		myContact = MyGlassHelper.getMyGlassHelper().getCurrentContact();
		// Views are bound only when a current contact exists. The phone-row handler later
		// assumes they were bound.
		if (myContact != null) {
			member = MyGlassHelper.getMyGlassHelper().getCurrentMember();
			initView();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_qr_finished, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_qr_finished:
			if (myContact == null) {
				break;
			}
			// Trimmed so that a name made only of spaces counts as empty and is rejected before
			// any upload.
			String displayName = edt_displayname.getText().toString().trim();
			if (displayName.equals("")) {
				showMsg(getString(R.string.warn_nama_empty));
				break;
			}
			myContact.setDisplayName(displayName);
			InputStream ipStream = null;
			// Without a bitmap on the contact, ipStream stays null and the upload receives null.
			if (myContact.getCtaBitmap() != null) {
				ipStream = Bitmap2InputStream(myContact.getCtaBitmap(), 0);
			}
			// Taken from the label, which onClick rewrites, rather than from the contact, so the
			// number of the last tapped row is what gets saved.
			myContact.setDefaultPhone(txt_default_sms_phone.getText().toString()
					.trim());
			mService.UpdateContacts(new WebResponse(mHandler), myContact,
					ipStream, "Content-Type:image/bmp");

			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		ll_userphone = (LinearLayout) findViewById(R.id.ll_userphone);
		img_contact = (ImageView) findViewById(R.id.img_contact);
		edt_displayname = (EditText) findViewById(R.id.edt_cta_name);
		txt_default_sms_phone = (RobotoTextView) findViewById(R.id.txt_default_sms_phone);

		// FIT_XY stretches the picture to the view's bounds; only the branch with neither a bitmap
		// nor an image URL switches to CENTER.
		img_contact.setScaleType(ImageView.ScaleType.FIT_XY);
		/*
		 * 从本地加载图片
		 */
		if (!member.isOnLine()) {
			if (myContact.getImageUrls() != null
					&& myContact.getImageUrls().size() > 0) {
				downloader.downloadFromSDCardCache(HttpUrl.serverContactlist
						+ myContact.getImageUrls().get(0), member.getUserId(),
						img_contact);
			}

		} else {
			/*
			 * 从网络上加载图片
			 */
			if (myContact.getCtaBitmap() != null) {
				img_contact.setImageBitmap(myContact.getCtaBitmap());
			} else if (myContact.getImageUrls() != null
					&& myContact.getImageUrls().size() > 0) {
				// A fetched bitmap is also stored on the contact, so a later save uploads it
				// through Bitmap2InputStream.
				Bitmap bitmap = downloader.getBitmap(member, myContact
						.getImageUrls().get(0));
				if (bitmap != null) {
					img_contact.setImageBitmap(bitmap);
					myContact.setCtaBitmap(bitmap);
				}

			} else {
				img_contact.setScaleType(ImageView.ScaleType.CENTER);
			}
		}
		img_contact.setFocusable(true);
		edt_displayname.setText(myContact.getDisplayName());
		// Places the cursor after the last character of the name.
		edt_displayname.setSelection(myContact.getDisplayName().length());
		txt_default_sms_phone.setText(myContact.getDefaultPhone());

		ArrayList<PhoneType> str_phones = myContact.getPhoneNumber();
		boolean hasdefaultphone = false;
		for (int i = 0; i < str_phones.size(); i++) {
			View view_phone = LayoutInflater.from(this).inflate(
					R.layout.item_userphone, null);
			RobotoTextView txt_phone = (RobotoTextView) view_phone
					.findViewById(R.id.txt_item_phone);
			ImageView img_item_phone = (ImageView) view_phone
					.findViewById(R.id.img_item_phone);
			// Only the first row whose trimmed number equals the default phone gets the marker.
			// For example, with numbers A, B, A and default A, only row 0 is marked and the later
			// duplicate is cleared.
			if (myContact.getDefaultPhone().equals(
					str_phones.get(i).getPhoneNamber().trim())
					&& !hasdefaultphone) {
				hasdefaultphone = true;
				img_item_phone.setBackgroundResource(R.drawable.contact_defphone);
			} else {
				img_item_phone.setBackgroundResource(0);
			}
			txt_phone.setText(str_phones.get(i).getPhoneNamber());
			// The untrimmed number is the tag that onClick uses to match rows.
			view_phone.setTag(str_phones.get(i).getPhoneNamber());
			view_phone.setOnClickListener(this);
			list_phoneView.add(view_phone);
			ll_userphone.addView(view_phone);
		}
	}

	public class ViewHolder {
		RobotoTextView txt_phone;
		ImageView img_item_phone;
	}

	/**
	 * 将Bitmap 转换成InputStream
	 */
	public InputStream Bitmap2InputStream(Bitmap bm, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, quality, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * The request is sent only after the user confirms in MyDialog; removal from the member's list
	 * and the database waits for the reply in the handler.
	 */
	public void buttonOnclick(View view) {
		switch (view.getId()) {
		case R.id.btn_del_contact:
			if (myContact == null) {
				break;
			}
			MyDialog dialog = new MyDialog(mContext,
					new MyDialog.OnCustomDialogListener() {

						@Override
						public void Confirm() {
							mService.DeleteContacts(new WebResponse(mHandler),
									myContact.getContactId());
						}

						@Override
						public void Cancle() {
							super.Cancle();
						}

					});
			View dialogview = LayoutInflater.from(this).inflate(
					R.layout.layout_mydialog_canclebinding, null);
			TextView txtmsg = (TextView) dialogview.findViewById(R.id.txt_token);
			txtmsg.setText(getResources().getString(R.string.warn_isdelete_contacct));
			dialog.setDialogView(dialogview);
			dialog.show();
			break;
		}

	}

	ArrayList<View> list_phoneView = new ArrayList<View>();

	@Override
	protected DrabenorHandler getDrabenorHandler() {
		return new DrabenorHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The codes are compared as they stand; the first two only toggle the title-bar
				// progress indicator.
				switch (msg.what) {
				case 251658240:
					setProgressBarIndeterminateVisibility(true);
					break;
				case 251658241:
					setProgressBarIndeterminateVisibility(false);
					break;
				case 266338317:
					showMsg(getString(R.string.msg_update_suc));
					// On this reply the contact is stamped with the current time and written to
					// the local contact database before the screen closes.
					myContact.setModefiedTime(MyGlassHelper.currentTime());
					MyGlassHelper.getDbContact().updateContact(myContact);
					finishAct();
					break;
				case 266338318:
				// Both codes display the text carried in msg.obj, so that object must be non-null.
				case 266338320:
					setProgressBarIndeterminateVisibility(false);
					showMsg(msg.obj.toString());
					break;
				case 266338319:
					ArrayList<MyContact> list_contacts = MyGlassHelper
							.getMyGlassHelper().getCurrentMember()
							.getList_myContacts();
					// Removes this same MyContact object from the current member's list and then
					// from the database.
					list_contacts.remove(myContact);
					MyGlassHelper.getDbContact().deleteContact(myContact);
					showMsg(getString(R.string.msg_delete_suc));
					finishAct();
					break;
				}

			}
		};
	}

	@Override
	public void onClick(View v) {
		// Rows are matched by tag, and the first match wins. For rows A, B, A, tapping either A
		// row marks row 0, clears the others and sets the default label to A.
		boolean hasdefaultphone = false;
		for (int i = 0; i < list_phoneView.size(); i++) {
			ImageView view_check = (ImageView) list_phoneView.get(i)
					.findViewById(R.id.img_item_phone);
			if (list_phoneView.get(i).getTag().equals(v.getTag())
					&& !hasdefaultphone) {
				hasdefaultphone = true;
				view_check.setBackgroundResource(R.drawable.contact_defphone);
				txt_default_sms_phone.setText(v.getTag().toString());
			} else {
				view_check.setBackgroundResource(0);
			}

		}

	}

	public void finishAct() {
		// Drops queued messages so that a late reply cannot reach the handler after the screen has
		// finished.
		mHandler.removeCallbacksAndMessages(null);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also clears pending messages when the activity is destroyed by a route other than
		// finishAct.
		mHandler.removeCallbacksAndMessages(null);
		finish();
	}

}
