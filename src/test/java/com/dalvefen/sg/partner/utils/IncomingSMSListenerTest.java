/*
 * Saves a contact under a local number, then feeds the SMS listener two hand-built delivery
 * broadcasts from that number, one in +86 form and one local. It checks that both messages are
 * stored newest first and tied to the contact. The sms helper encodes one 3GPP SMS-DELIVER PDU
 * byte by byte, and writeSemiOctets packs its digits two to a byte.
 */
package com.dalvefen.sg.partner.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dalvefen.sg.partner.sdk.helpers.MyGlassHelper;
import com.dalvefen.sg.shared.models.MyContact;
import com.dalvefen.sg.shared.models.PhoneType;
import com.dalvefen.sg.shared.models.SMSInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingSMSListenerTest {

    @Test
    public void everySmsFromAContactIsStoredWithItsContact() {
        MyContact contact = new MyContact();
        contact.setContactId("c1");
        contact.setDisplayName("Ann");
        PhoneType number = new PhoneType();
        number.setPhoneNamber("13812345678");
        contact.getPhoneNumber().add(number);
        MyGlassHelper.getDbContact().insertContactItem(contact);

        IncomingSMSListener listener = new IncomingSMSListener();
        // The +86 form must still match the contact stored with the bare number.
        listener.onReceive(RuntimeEnvironment.getApplication(), sms("+8613812345678", 1, "first"));
        listener.onReceive(RuntimeEnvironment.getApplication(), sms("13812345678", 2, "second"));

        List<SMSInfo> stored = MyGlassHelper.getDbSMS().getSmsInfoList(null);
        assertEquals(2, stored.size());
        // The second message is one second later, so index 0 shows the list comes back newest
        // first.
        assertEquals("second", stored.get(0).getContent());
        assertEquals("c1", stored.get(0).getContactid());
        assertEquals("first", stored.get(1).getContent());
    }

    /** An SMS_RECEIVED broadcast with one GSM SMS-DELIVER PDU, sent at 00:00:second GMT, 2026-12-16. */
    private static Intent sms(String sender, int second, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);                                   // no SMSC
        pdu.write(0x04);                                // SMS-DELIVER
        String digits = sender.replace("+", "");
        // The address length counts digits, not bytes: 13 for +8613812345678.
        pdu.write(digits.length());
        // Type of address: 0x91 for an international number, 0x81 for an unknown type.
        pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
        writeSemiOctets(pdu, digits);
        pdu.write(0);                                   // protocol id
        pdu.write(0x08);                                // UCS-2 text
        // Seven semi-octet pairs: year 26, month 12, day 16, hour 00, minute 00, the given second
        // and a zero time zone.
        writeSemiOctets(pdu, String.format("2612160000%02d00", second));
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length is the byte count, e.g. 10 for "first".
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu.toByteArray() })
                .putExtra("format", "3gpp");
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            // With an odd digit count the last byte gets 0xF in its high nibble, so 13812345678
            // ends in 0xF8 after 0x31, 0x18, 0x32, 0x54 and 0x76.
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
    }
}
