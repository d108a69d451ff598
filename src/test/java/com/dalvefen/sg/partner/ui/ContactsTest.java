/*
 * Checks the contacts app on the phone while it is connected to the simulated glasses. Set-up
 * installs three phone contacts, opens the app and waits until its gallery holds all three with
 * one selected. One test covers selection in step, search, and the call and text buttons on a
 * contact's screen, checking the commands sent to the glasses and the intents started. The other
 * checks that the contacts reach the glasses on sync and on their own request, and that sync
 * recovers after the vCard can't be written.
 */
package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.dalvefen.sg.glasses.Glasses;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.start.Host;
import com.dalvefen.sg.start.PhoneProviders;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The contacts app: the phone's contacts browsed in step with the glasses, opened to call or text, and sent to them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Glasses.ShadowDevice.class)
public class ContactsTest {

	/**
	 * The prefix of the command names the app sends; each check appends the command.
	 */
	private static final String CONTACTS = "com.dalvefen.sg.device.app.contacts.";
	private Host host;
	private Activity contacts;
	private Gallery list;

	@Before
	public void setUp() throws Exception {
		host = new Host().connect();
		// The contacts are added out of order, and the second one has two numbers, so that both
		// the sorting and a second-number row can be checked.
		PhoneProviders.Contacts.install().add("Carol", "555-0103").add("Alice", "555-0101").add("Bob", "555-0102", "555-0199");
		contacts = host.openApp("com.dalvefen.sg.device.app.contacts");
		list = contacts.findViewById(R.id.gallery);
		// Waits for all three rows and a selection, so every test starts from a settled list.
		Host.pumpUntil(() -> list.getCount() == 3 && list.getSelectedView() != null, 0);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void contactsListedSearchedInStepAndOpenedToCallOrText() throws Exception {
		// The contact added second comes first, so the list is sorted by name.
		assertEquals("Alice", list.getItemAtPosition(0).toString());
		list.setSelection(1);
		// A local selection sends its position as "1"; pageMoved then moves to 2 from the glasses'
		// side, and the phone must follow.
		host.awaitSent(CONTACTS + "contacts_commands", "1");
		host.glasses.pageMoved("com.dalvefen.message.move_contact_gallery", 2);
		Host.pumpUntil(() -> list.getSelectedItemPosition() == 2, 0);

		// The options menu with its search field, as Android builds it for the action bar.
		Menu menu = new PopupMenu(contacts, list).getMenu();
		contacts.onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
		// Passing false submits nothing: typing alone sends the search text, and the list narrows
		// to one match.
		search.setQuery("bo", false);
		host.awaitSent(CONTACTS + "contacts_search_text", "bo");
		Host.pumpUntil(() -> list.getCount() == 1, 0);
		list.performItemClick(list.getSelectedView(), 0, 0);
		host.awaitSent(CONTACTS + "contacts_details", "0");
		Host.pumpUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 0);
		Activity contact = host.openNext();
		assertEquals("Bob", ((TextView) contact.findViewById(R.id.lblContactName)).getText().toString());
		ListView numbers = contact.findViewById(R.id.listNumbers);
		assertEquals(2, numbers.getCount());
		// The row for the second number, 555-0199; its children 1 and 2 are the call and text
		// buttons.
		ViewGroup row = (ViewGroup) numbers.getAdapter().getView(1, null, numbers);
		row.getChildAt(1).performClick();
		Intent call = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:555-0199", call.getAction() + " " + call.getData());
		row.getChildAt(2).performClick();
		Intent text = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:555-0199", text.getAction() + " " + text.getData());
	}

	@Test
	public void contactsSentAsAVCardFromSyncAndWhenTheGlassesAskAndSyncComesBackAfterAFailure() throws Exception {
		TextView sync = contacts.findViewById(R.id.btnSync);
		sync.performClick();
		// Sync is done when the glasses hold all three names in order and the button is enabled
		// again.
		Host.pumpUntil(() -> host.glasses.contacts.equals(Arrays.asList("Alice", "Bob", "Carol")) && sync.isEnabled(), 0);
		assertEquals(contacts.getString(R.string.sync), sync.getText().toString());
		host.awaitIdle();
		// Cleared after the link goes idle, so the fetch below counts only contacts sent in answer
		// to the glasses' request.
		host.glasses.contacts.clear();
		host.glasses.send("com.dalvefen.message.fetch_contacts", "");
		Host.pumpUntil(() -> host.glasses.contacts.size() == 3, 0);

		// The vCard can't be written where a folder stands in its place.
		host.app.getFileStreamPath("11:22:33:44:55:66.vcf").delete();
		// A folder under the vCard's file name makes the next write fail.
		host.app.getFileStreamPath("11:22:33:44:55:66.vcf").mkdir();
		sync.performClick();
		Host.pumpUntil(sync::isEnabled, 0);
		// After the failure, the button is enabled again with its usual label, and the error toast
		// shows.
		assertEquals(contacts.getString(R.string.sync), sync.getText().toString());
		assertEquals("Error transferring contacts.", ShadowToast.getTextOfLatestToast());
	}
}
