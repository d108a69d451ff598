/*
 * Shows the current member's contacts in a pull-to-refresh list and opens a detail screen for a
 * tapped contact. onReload takes the contact list cached on the current member, and when that list
 * is empty it asks the HTTP service for contacts. queryHandler receives the reply and marks the
 * member online or offline; on failure it falls back to the contacts stored in the local database.
 * The isRefresh flag, cleared by loadLocalContact, puts the view into a static mode where a pull
 * only ends the refresh and taps are ignored.
 */
package com.dalvefen.sg.partner.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.drabenor.framework.http.WebResponse;
import com.drabenor.sg.partner.http.HttpService;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.partner.ui.ContactsDetailActivity;
import com.dalvefen.sg.partner.ui.adapters.ContactsAdapter;
import com.dalvefen.sg.partner.utils.DrabenorHandler;
import com.dalvefen.sg.shared.models.Member;
import com.dalvefen.sg.shared.models.MyContact;

import java.util.ArrayList;

public class ContactsListView extends PullToRefreshListView implements
		AdapterView.OnItemClickListener {

	private ArrayList<MyContact> list_myContacts = new ArrayList<MyContact>();
	private ContactsAdapter mAdapter;
	protected Context mContext;
	private DrabenorHandler queryHandler;
	private Member member;
	protected HttpService mService = HttpService.getHttpService();
	/**
	 * Starts true; once loadLocalContact sets it false, nothing in this class sets it back.
	 */
	private boolean isRefresh = true;

	public ContactsListView(Context context) {
		super(context);
	}

	public ContactsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setDividerHeight(3);
		setCacheColorHint(0);
		mAdapter = new ContactsAdapter(mContext);
		setAdapter(mAdapter);

		// Both result branches call resetAllState so the pull-to-refresh header returns to idle
		// once the request ends.
		queryHandler = new DrabenorHandler(context) {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

				// contacts fetched successfully
				case 266338313:
					Log.i("song", "MSG_GET_CONTACTS_SUCCESS"+msg.what);
					if (msg.obj != null) {
						member = (Member) msg.obj;
						member.setOnLine(true);
						list_myContacts = member.getList_myContacts();
						Log.i("song", "MSG_GET_CONTACTS_SUCCESS"+" list_myContacts.size:"+list_myContacts.size());
						if (list_myContacts.size() > 0) {
							Log.i("song", "MSG_GET_CONTACTS_SUCCESS"+" list_myContacts.size:"+" > 0");
							
							mAdapter.refreshAdapter(list_myContacts);
						} else
							mAdapter.clear();
					}
					resetAllState();
					break;
				// fetching contacts failed, fall back to the local database
				case 266338314:
					Log.i("song", "MSG_GET_CONTACTS_FAILED");
					showMsg(msg.obj.toString());
					// Relies on onReload having assigned member before sending the request. The
					// member's contact list is replaced by the database copy, so a non-empty copy
					// is shown by the next onReload without a request unless onClear empties it
					// first.
					member.setOnLine(false);
					list_myContacts = MyGlassHelper.getDbContact()
							.getContactList(null, null);
					member.setList_myContacts(list_myContacts);

					if (list_myContacts.size() > 0)
						mAdapter.refreshAdapter(list_myContacts);
					else
						mAdapter.clear();
					resetAllState();
					break;
				default:
					Log.i("song", "MSG_GET_CONTACTS default");
					// Any other message refreshes the adapter from the current member without
					// ending the refresh state.
					member = MyGlassHelper.getMyGlassHelper().getCurrentMember();

					list_myContacts = member.getList_myContacts();
					
					mAdapter.refreshAdapter(list_myContacts);
					
					break;
				}
			}
		};

		setOnScrollListener(this);
		setOnItemClickListener(this);
		setonRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (isRefresh) {
					// Clearing first empties the member's cached list, so the following onReload
					// always goes to the server instead of reusing the cache.
					onClear();
					onReload();
				} else {
					Log.i("xing", "ContactsListView onRefresh");
					resetAllState();
				}

			}
		});
		setIdleState();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (isRefresh) {
			// Position p maps to index size - p, so with 5 contacts position 1 picks the last
			// contact and position 5 picks the first.
			MyContact mContact = list_myContacts
					.get(list_myContacts.size() - position);

			Intent intent = new Intent(mContext, ContactsDetailActivity.class);

			MyGlassHelper.getMyGlassHelper().setCurrentContact(mContact);
			mContext.startActivity(intent);
		}

	}

	@Override
	protected void onLoadNextPage() {
	}

	@Override
	public void onClear() {
		mAdapter.clear();
		try {
			// member may still be null here, before the first onReload or when there is no current
			// member, and the catch swallows the resulting exception.
			member.getList_myContacts().clear();
		} catch (Exception e) {
		}
		setIdleState();
	}

	/**
	 * 重置所有状态,让组件回到默认状态
	 */
	private void resetAllState() {
		setIdleState();
		onRefreshComplete();
	}

	public void loadLocalContact(ArrayList<MyContact> _contacts) {
		mAdapter.refreshAdapter(_contacts);
		// Disables both the pull-to-refresh reload and item clicks for this view.
		isRefresh = false;
		setIdleState();
	}

	@Override
	public void onReload() {
		member = MyGlassHelper.getMyGlassHelper().getCurrentMember();
		if (member != null) {
			list_myContacts = member.getList_myContacts();
			if (list_myContacts.size() == 0) {
				Log.i("xing", "本地联系人个数：" + list_myContacts.size());
				// The reply arrives in queryHandler, while the cached branch below shows the list
				// at once.
				mService.getContacts(new WebResponse(queryHandler), member);
			} else {
				Log.i("xing", "联系人个数：" + list_myContacts.size());
				mAdapter.refreshAdapter(list_myContacts);
			}
			setIdleState();
		} else {
			// Without a current member there is nothing to load, so the refresh is ended
			// immediately.
			resetAllState();
		}

	}

}
