/*
 * Checks that Headerset encodes, sizes and parses headers as expected. generateFullHeader builds a
 * set with nine headers (three longs, a UUID string, three digit strings and two byte arrays), and
 * testHeaderCreate asserts each header's encoded size, the base, top and total sizes, the stream
 * lengths and the values read back. Other tests feed such a set through getHeaderStream and
 * Headerset.parseHeader and compare the result. Three tests add application parameters under ID
 * 0x4C and check how the size grows and which types getAppParam returns.
 */
package com.dalvefen.sg.common.CommServices.obex;

import junit.framework.TestCase;

import com.dalvefen.sg.shared.utilities.Logger;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class HeadersetTest extends TestCase {
    Headerset set;
    private UUID uuid;
    private static final String TAG ="OBEX_TEST";
    @Override
    public void setUp() throws Exception {
        super.setUp();
        uuid = UUID.randomUUID();
    }

    /**
     * The value at index i is i cast to byte, so it wraps: index 255 holds -1 and index 256 holds
     * 0 again.
     */
    public static byte[] generateSequentialByteArray(int len) {
        byte[] newbytes = new byte[len];
        for (int i = 0; i < newbytes.length; i++) {
            newbytes[i] = (byte) i;
        }
        return newbytes;
    }

    /**
     * The result is "0" followed by len-1 copies of the single digit len % 9; for 800 that is 800
     * % 9 = 8, giving "0888...8" of 800 characters. A len of 0 still returns "0", one character
     * long.
     */
    public static String generateSequentialStringByteArray(int len) {
        StringBuilder bytes = new StringBuilder();
        bytes.append("0");
        for (int i = 0; i < len-1; i++) {
            bytes.append(String.valueOf(len % 9));
        }
        return bytes.toString();
    }

    /**
     * Opcode 0x80 expects a seven-byte top part, the size of the fixed fields ConnectHeaderset
     * writes before the base headers: opcode, two length bytes, version, flags and two max-length
     * bytes.
     */
    public void testConnectHeader(){
        byte opCode = (byte) 0x80;
        int topHeaderLength = 7; //length of top part of header not including base headers

        Headerset set = generateFullHeader(opCode);

        //test header creation
        testHeaderCreate(set, topHeaderLength);
    }

    /**
     * Here the expected top part is three bytes, the opcode-plus-length prefix that the CONNECT
     * layout also starts with.
     */
    public void testGeneralHeader(){
        byte opCode = (byte) 0x03;
        int topHeaderLength = 3;

        Headerset set = generateFullHeader(opCode);

        //test header creation
        testHeaderCreate(set, topHeaderLength);
    }

    /**
     * An IOException is only logged, so an encoding or parsing failure does not by itself fail
     * this test.
     */
    public void testHeaderParse(){
        byte opCode = (byte) 0x80;
        try {
            Headerset set = generateFullHeader(opCode);
            //Get header stream
            byte[] byteArray = set.getHeaderStream();

            //Create new Headerset from stream
            Headerset set2 = Headerset.parseHeader(byteArray);

            //set should contain set2
            int topHeaderLength = 7;
            // The parsed set must pass the same size and value checks as the original, with the
            // seven-byte top part of opcode 0x80.
            testHeaderCreate(set2, topHeaderLength);
            byte[] headset1ids = set.getHeaderList();
            byte[] headset2ids = set2.getHeaderList();

            Object asset1;
            Object asset2;
            // Header IDs are paired by index, so this relies on getHeaderList giving both lists in
            // the same order; only byte[] values are compared, the others are just logged.
            for (int i = 0; i < headset1ids.length ; i++) {
                asset1 = set.getHeader(headset1ids[i]);
                asset2 = set2.getHeader(headset2ids[i]);

                if(asset2 instanceof byte[] && asset1 instanceof byte[]){
                    byte[] byteArray1 = (byte[]) asset1;
                    byte[] byteArray2 = (byte[]) asset2;

                    //check equality of array values only
                    checkByteArray(byteArray1, byteArray2);
                }
                Logger.d("OBEX_TEST", i+""+ Headerset.getName(headset1ids[i])+" obj "+(asset1 != null ? "exists" : ""));
                Logger.d("OBEX_TEST", i+""+ Headerset.getName(headset2ids[i])+" obj "+(asset2 != null ? "exists" : ""));
            }

        } catch (IOException e) {
            Logger.e("OBEX_TEST", "Error parsing header", e);
        }
        Logger.d("OBEX_TEST", "DONE CHECKING");
    }

    /**
     * After generateFullHeader the base is 6131 bytes and opcode 0x02 adds a three-byte top part.
     * Each further app parameter grows the 0x4C header: 7, then 11 (+4 for a two-byte value), then
     * 14 (+3 for a one-byte value), so the stream is 6131 + 3 + 14 = 6148 bytes.
     */
    public void testApplicationParams1(){
        byte opCode = (byte) 0x02;
        Headerset connect = generateFullHeader(opCode);

        //test that no other byte seq headers exist
        assertEquals(0, connect.getHeaderIdSize((byte) 0x4C));

        //set one header value: the param id, then its value
        connect.setHeader((byte) 0x4C, new byte[]{2, 1});

        //test that the size of the one new header is correct size
        assertEquals(7, connect.getHeaderIdSize((byte) 0x4C));

        //set another header value
        connect.setHeader((byte) 0x4C, new byte[]{3, 1, 1});

        //test that the size of the two new header is correct size
        assertEquals(11, connect.getHeaderIdSize((byte) 0x4C));

        //set one more header value
        connect.setHeader((byte) 0x4C, new byte[]{4, Byte.MIN_VALUE});

        //test that the size of the three new header is correct size
        assertEquals(14, connect.getHeaderIdSize((byte) 0x4C));

        int length;
        try {
            length = connect.getHeaderStream().length;
            assertEquals(6148, length);
        } catch (IOException e) {
            assertNotNull(null); //force failure
        }

        //get the values
        byte byteTest = (Byte)connect.getAppParam((byte) 2);
        byte byteTest1 = (Byte)connect.getAppParam((byte) 4);
        // The value bytes 1, 1 read as a two-byte number give 1 × 256 + 1 = 257, returned as
        // Integer, while one-byte values come back as Byte.
        int shortTest = (Integer)connect.getAppParam((byte) 3);

        //check if they are the correct values
        assertEquals(1, byteTest);
        assertEquals(Byte.MIN_VALUE, byteTest1);
        assertEquals(257, shortTest);
    }

    public void testApplicationParams2(){
        Headerset connect = generateFullHeader((byte) 0x02);

        //test that no other byte seq headers exist
        assertEquals(0, connect.getHeaderIdSize((byte) 0x4C));

        // Value 1 gives the same 7-byte header as setHeader with {2, 1}. The value 255 then grows
        // it by 4, as the two-byte value {3, 1, 1} did, and getAppParam returns it as Integer.
        connect.setAppParameter((byte) 2, 1);

        //test that the size of the one new header is correct size
        assertEquals(7, connect.getHeaderIdSize((byte) 0x4C));

        connect.setAppParameter((byte) 3, 255);

        //test that the size of the two new header is correct size
        assertEquals(11, connect.getHeaderIdSize((byte) 0x4C));

        // 6131 base + 3 top + 11 for the two parameters = 6145.
        assertEquals(6145, connect.getCurrentTotalSize());

        //test overwriting functionality of setHeader for app parameters
        connect.setHeader((byte) 0x4C, new byte[]{4, Byte.MIN_VALUE});

        //test that the size of the three new headerID value is correct size
        assertEquals(14, connect.getHeaderIdSize((byte) 0x4C));

        int length;
        try {
            length = connect.getHeaderStream().length;
            assertEquals(6148, length);
        } catch (IOException e) {
            assertNotNull(null); //force failure
        }

        //get the values
        byte byteTest = (Byte)connect.getAppParam((byte) 2);
        byte byteTest1 = (Byte)connect.getAppParam((byte) 4);
        int shortTest = (Integer)connect.getAppParam((byte) 3);

        //check if they are the correct values
        assertEquals(1, byteTest);
        assertEquals(Byte.MIN_VALUE, byteTest1);
        assertEquals(255, shortTest);
    }

    /**
     * All three parameters are set through setAppParameter; the set is then serialized, parsed and
     * serialized again, and the second stream must equal the first byte for byte.
     */
    public void testApplicationParams3(){
        //create Headerset
        Headerset connect = generateFullHeader((byte) 0x02);

        //add the three headers expected
        connect.setAppParameter((byte) 2, 1);
        connect.setAppParameter((byte) 4, Byte.MIN_VALUE);
        connect.setAppParameter((byte) 3, 255);

        //create Headerset2 as parsed Headerset of connect as byte[]
        Headerset connect2 = Headerset.createHeader((byte) 0x02);

        byte[] stream = new byte[]{};
        try {

            stream = connect.getHeaderStream();
            connect2 = Headerset.parseHeader(stream);
        } catch (IOException e) {
            assertNotNull(null); //force failure
        }

        assertEquals(14, connect.getHeaderIdSize((byte) 0x4C));

        // The parsed set reports the same 6148-byte total as the original: 6131 base + 3 top + 14
        // for the three parameters.
        assertEquals(6148, connect2.getCurrentTotalSize());

        byte[] stream2;
        try {
            stream2 = connect2.getHeaderStream();
            int connectLength = stream2.length;
            assertEquals(6148, connectLength);

            checkByteArray(stream2, stream);
        } catch (IOException e) {
            assertNotNull(null); //force failure
        }

        byte byteTest = (Byte)connect2.getAppParam((byte) 2);
        byte byteTest1 = (Byte)connect2.getAppParam((byte) 4);
        int shortTest = (Integer)connect2.getAppParam((byte) 3);

        assertEquals(1, byteTest);
        assertEquals(Byte.MIN_VALUE, byteTest1);
        assertEquals(255, shortTest);
    }

    /**
     * Checks that a byte-array TARGET, a Calendar TIME_ISO_8601 and a non-ASCII NAME survive a
     * round trip through getHeaderStream and parseHeader.
     */
    public void testTargetTimeAndNonAsciiNameHeadersParseBack() throws IOException {
        Headerset put = Headerset.createHeader((byte) 0x02);
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        time.setTimeInMillis(1766000000000L);
        put.setHeader(Headerset.TARGET, generateSequentialByteArray(20));
        put.setHeader(Headerset.TIME_ISO_8601, time);
        put.setHeader(Headerset.NAME, "照片.jpg");

        Headerset parsed = Headerset.parseHeader(put.getHeaderStream());

        checkByteArray((byte[]) parsed.getHeader(Headerset.TARGET), generateSequentialByteArray(20));
        // Only the instant is compared through getTimeInMillis, so the parsed Calendar need not
        // keep the time zone set on the original.
        assertEquals(time.getTimeInMillis(), ((Calendar) parsed.getHeader(Headerset.TIME_ISO_8601)).getTimeInMillis());
        assertEquals("照片.jpg", parsed.getHeader(Headerset.NAME));
    }

    /**
     * Fails on a null array, a length mismatch or the first differing byte; swapping the arguments
     * only changes the failure message.
     */
    private void checkByteArray(byte[] actual, byte[] expected) {
        assertNotNull(actual);
        assertNotNull(expected);
        assertEquals(actual.length ,expected.length);
        for (int i = 0; i < actual.length; i++) {
            assertEquals(actual[i], expected[i]);

        }
    }

    /**
     * Logs the array five bytes per row; i starts at -1 because each element is read after a
     * pre-increment.
     */
    private void writeBytes(byte[] connect2) {
        Logger.d("OBEX_TEST", "_______________Writing bytes_________________________");
        int i = -1;
        while(i < connect2.length){
            String row = "";
            row += ++i < connect2.length ? " "+connect2[i] : "";
            row += ++i < connect2.length ? " "+connect2[i] : "";
            row += ++i < connect2.length ? " "+connect2[i] : "";
            row += ++i < connect2.length ? " "+connect2[i] : "";
            row += ++i < connect2.length ? " "+connect2[i] : "";
            Logger.d("OBEX_TEST","row = "+ row);
        }
    }

    private Headerset generateFullHeader(byte opCode) {
        // A fresh random UUID is used on each call, not the field set in setUp, so two generated
        // sets differ in header 0xC9; testHeaderCreate checks only that this value is a non-null
        // String.
        UUID uuid = UUID.randomUUID();

        Headerset connect = Headerset.createHeader(opCode);

        connect.setHeader((byte) 0xC3, 300L);
        connect.setHeader((byte) 0xC8, 2000L);
        connect.setHeader((byte) 0xC9, uuid.toString());
        connect.setHeader((byte) 0xC0, 20L);


        connect.setHeader((byte) 0x05, generateSequentialStringByteArray(800));
        connect.setHeader((byte) 0x42, generateSequentialStringByteArray(50));
        connect.setHeader((byte) 0x01, generateSequentialStringByteArray(200));
        connect.setHeader((byte) 0x48, generateSequentialByteArray(2000));
        connect.setHeader((byte) 0x49, generateSequentialByteArray(3000));
        return connect;
    }

    /**
     * Expected sizes: each long header is 9 bytes, each digit string of n characters and each byte
     * array of n bytes is n + 3, and the 36-character UUID string is 39. The base total is 3 × 9 +
     * 39 + (803 + 53 + 203) + (2003 + 3003) = 27 + 39 + 1059 + 5006 = 6131.
     */
    private void testHeaderCreate(Headerset set, int topHeaderLength) {
        //test that there are 9 different headers
        assertEquals(9, set.getHeaderList().length);

        //test that each different header ID has expected number of bytes
        assertEquals(9, set.getHeaderIdSize((byte) 0xC3));
        assertEquals(9, set.getHeaderIdSize((byte) 0xC8));

        assertEquals(39, set.getHeaderIdSize((byte) 0xC9));
        assertEquals(9, set.getHeaderIdSize((byte) 0xC0));

        assertEquals(803, set.getHeaderIdSize((byte) 0x05));
        assertEquals(53, set.getHeaderIdSize((byte) 0x42));
        assertEquals(203, set.getHeaderIdSize((byte) 0x01));

        assertEquals(2003, set.getHeaderIdSize((byte) 0x48));
        assertEquals(3003, set.getHeaderIdSize((byte) 0x49));

        //test that the header size parameters return expected values
        assertEquals(6131, set.getBaseHeaderSize());
        assertEquals(topHeaderLength, set.getTopHeaderSize());
        // The total is the base plus the opcode-dependent top part, for example 6131 + 7 = 6138
        // for 0x80.
        assertEquals(6131 + topHeaderLength, set.getCurrentTotalSize());

        try {
            assertEquals(6131, set.getBaseHeaderStream().length);
            assertEquals(topHeaderLength + 6131, set.getHeaderStream().length);
        } catch (IOException e) {
            Logger.e("HeaderTest", "Error getting header stream.", e);
        }
        Object asset = set.getHeader((byte) 0xC3);
        assertNotNull(asset);
        long longask = (Long) asset;
        assertEquals(300L, longask);

        asset = set.getHeader((byte) 0xC8);
        assertNotNull(asset);
        longask = (Long) asset;
        assertEquals(2000L, longask);

        asset = set.getHeader((byte) 0xC9);
        assertNotNull(asset);
        String utf16ask = (String) asset;
        assertEquals(asset, utf16ask);

        asset = set.getHeader((byte) 0xC0);
        assertNotNull(asset);
        longask = (Long) asset;
        assertEquals(20L, longask);

        asset = set.getHeader((byte) 0x01);
        assertNotNull(asset);
        utf16ask = (String) asset;
        assertEquals(utf16ask , generateSequentialStringByteArray(200), utf16ask);

        asset = set.getHeader((byte) 0x48);
        assertNotNull(asset);
        byte[] byteask = (byte[]) asset;
        checkByteArray(generateSequentialByteArray(2000), byteask);

        asset = set.getHeader((byte) 0x49);
        assertNotNull(asset);
        byteask = (byte[]) asset;
        checkByteArray(generateSequentialByteArray(3000), byteask);

        asset = set.getHeader((byte) 0x05);
        assertNotNull(asset);
        utf16ask = (String) asset;
        assertEquals(generateSequentialStringByteArray(800), utf16ask);

        asset = set.getHeader((byte) 0x42);
        assertNotNull(asset);
        utf16ask = (String) asset;
        assertEquals(generateSequentialStringByteArray(50), utf16ask);
    }
}
