/*
 * Drives the member's contact list on the server through the app's screens, against the Host's
 * fake server. Each test signs in a new account that holds two seeded contacts, opens the list
 * from the search screen's menu, and taps rows by contact id. The tests then check what the server
 * holds after a save, a refused save and a delete, and that a refused reload falls back to the
 * saved contacts. The static counter gives each test its own phone number, and tear-down empties
 * the app database so that no contact passes into the next test.
 */
package com.dalvefen.sg.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.start.Host;
import com.drabenor.sg.partner.database.DataBaseUtil;
import com.drabenor.sg.partner.http.HttpService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The member's contacts on the server, from the glasses search screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class CloudContactsTest {

    private static final String PASSWORD = "secret11";
    /**
     * Counts set-ups across the whole class, so each test registers a new account; it is static
     * because JUnit builds a new instance for each test.
     */
    private static int accounts;
    private Host host;
    private String phone, ann, bob;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // %04d pads the counter to four digits, so the first test signs up 13611000001 and the
        // second 13611000002.
        phone = String.format("1361100%04d", ++accounts);
        host.server.addAccount(phone, null, PASSWORD, "Cloud");
        // This contact gets the 8-pixel-wide PNG and two numbers; its id is kept to find its row
        // and its server record.
        ann = host.server.addContact(phone, "Ann", picture(), "13811112222", "13833334444");
        // No picture and one number; the delete in contactIsEditedSavedAndDeleted removes this
        // contact.
        bob = host.server.addContact(phone, "Bob", null, "13855556666");
    }

    @After
    public void tearDown() {
        host.stop();
        // The app's database outlives the test: leave it empty, as a sign-out does.
        new DataBaseUtil().clear();
    }

    @Test
    public void contactsListRefreshAndATapShowsThePictureThatTheSaveKeeps() throws Exception {
        Activity list = contacts();
        ListView view = list.findViewById(R.id.listview_contacts);
        // Two contacts give three adapter rows; after the refused pull below, one row still
        // remains.
        assertEquals(3, view.getAdapter().getCount());

        // The first tap fetches the picture; it shows when the contact is opened again.
        Activity detail = tap(view, ann);
        String url = MyGlassHelper.getMyGlassHelper().getCurrentContact().getImageUrls().get(0);
        // Polls until the downloader holds a bitmap for the current member and the contact's first
        // image URL, so that the second opening can show it.
        Host.pumpUntil(() -> HttpService.getHttpService().getDownloader(list)
                .getBitmap(MyGlassHelper.getMyGlassHelper().getCurrentMember(), url) != null, 0);
        detail.finish();
        detail = tap(view, ann);
        ImageView photo = detail.findViewById(R.id.img_contact);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        // A width of 8 shows that the bitmap is the seeded picture.
        assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // The stored image URLs are kept as text so the save can be shown to change them while the
        // uploaded picture is still 8 pixels wide.
        String before = host.server.contact(phone, ann).get("imageUrls").toString();
        shadowOf(detail).clickMenuItem(R.id.menu_qr_finished);
        Host.pumpUntil(detail::isFinishing, 0);
        assertNotEquals(before, host.server.contact(phone, ann).get("imageUrls").toString());
        assertEquals(8, ImageIO.read(new ByteArrayInputStream(host.server.contactPicture(phone, ann))).getWidth());

        // A pull reloads the list; when the server fails, the saved contacts show.
        host.server.answerNext("GET contact", 400, "{\"code\":40002,\"text\":\"refused\"}");
        // Clears earlier toasts so the wait below only passes on one raised after this pull.
        ShadowToast.reset();
        pull(view);
        // Straight after the pull, only the one extra row is left.
        assertEquals(1, view.getAdapter().getCount());
        // The three rows come back from the saved contacts, together with a toast for the failure.
        Host.pumpUntil(() -> view.getAdapter().getCount() == 3 && ShadowToast.getLatestToast() != null, 0);
    }

    @Test
    public void contactIsEditedSavedAndDeleted() throws Exception {
        Activity list = contacts();
        ListView view = list.findViewById(R.id.listview_contacts);
        Activity detail = tap(view, ann);
        TextView name = detail.findViewById(R.id.edt_cta_name);

        // A blank name is refused on the screen with the name warning, before any request.
        name.setText(" ");
        shadowOf(detail).clickMenuItem(R.id.menu_qr_finished);
        assertEquals(detail.getString(R.string.warn_nama_empty), ShadowToast.getTextOfLatestToast());

        // The next PUT is refused with code 40211; the toast must carry that code, and the server
        // keeps the old name.
        host.server.answerNext("PUT contact/v1", 400, "{\"code\":40211,\"text\":\"refused\"}");
        name.setText("Ann Lee");
        shadowOf(detail).clickMenuItem(R.id.menu_qr_finished);
        Host.pumpUntil(() -> ShadowToast.getTextOfLatestToast().contains("40211"), 0);
        assertEquals("Ann", host.server.contact(phone, ann).get("displayName").getAsString());

        ((android.view.ViewGroup) detail.findViewById(R.id.ll_userphone)).getChildAt(1).performClick();
        shadowOf(detail).clickMenuItem(R.id.menu_qr_finished);
        Host.pumpUntil(detail::isFinishing, 0);
        assertEquals("Ann Lee", host.server.contact(phone, ann).get("displayName").getAsString());
        assertEquals("13833334444", host.server.contact(phone, ann).getAsJsonArray("phoneNumber").get(0)
                .getAsJsonObject().get("defaultphone").getAsString());

        detail = tap(view, bob);
        detail.findViewById(R.id.btn_del_contact).performClick();
        // Confirms the delete dialog; only the second contact goes, and the first remains on the
        // server.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
        Host.pumpUntil(detail::isFinishing, 0);
        assertNull(host.server.contact(phone, bob));
        assertNotNull(host.server.contact(phone, ann));
    }

    /** Signs in and opens the contacts from the glasses search screen's menu. */
    private Activity contacts() throws Exception {
        Activity find = host.signIn(phone, PASSWORD);
        shadowOf(find).clickMenuItem(R.id.menu_contacts);
        return host.openNext();
    }

    /** Taps the contact's row and opens the screen that the tap starts. */
    private Activity tap(ListView view, String id) throws Exception {
        // Rows are matched through the current member's contact list, so this only works after
        // sign-in has filled it.
        java.util.List<com.dalvefen.sg.shared.models.MyContact> shown = MyGlassHelper.getMyGlassHelper().getCurrentMember().getList_myContacts();
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getContactId().equals(id)) {
                // The list counts its rows from the end of the member's list.
                view.performItemClick(null, shown.size() - i, 0);
                return host.openNext();
            }
        }
        // Fails the test when the id is not in the member's list.
        throw new AssertionError(id + " not listed");
    }

    /** Pulls the list down from its top and lets go. */
    private static void pull(ListView view) {
        // All three events share the down time t and come 10 ms apart; the move goes 900 pixels
        // down from y=0, which lets the list refresh.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 900, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 900, 0));
    }

    /** An 8 by 8 PNG in one colour. */
    private static byte[] picture() throws Exception {
        // An 8 by 8 image, so the decoded width checked in the tests is 8.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0x3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
