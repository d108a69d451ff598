/*
 * Builds and parses the binary packets of an OBEX-style exchange: a one-byte opcode, a two-byte
 * total length, then a run of headers keyed by one-byte ids. Callers fill a Headerset through
 * setHeader and setAppParameter, which check the value type, widen numbers to Long and unpack
 * application parameters into a second ordered map that the APPLICATION_PARAMETER header entry
 * points to. createRequest sums the per-header sizes from getHeaderIdSize to form the length
 * field, then writeObject serializes each entry in insertion order, so the two must agree byte for
 * byte. Incoming data goes the other way: parseHeader reads one whole packet, picks
 * ConnectHeaderset for CONNECT and a plain Headerset otherwise, and parsePacket and readObject
 * rebuild the maps.
 */
package com.dalvefen.sg.common.CommServices.obex;

import com.dalvefen.sg.common.Utils;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class Headerset
{
    protected static final String TAG = "OBEX_Headerset";
    /**
     * A static flag shared by every instance; when false the debug logging is skipped, but the
     * error logs for unknown keys and unknown params in writeObject, readObject and
     * setAppParameter still go out.
     */
    protected static boolean DEBUG = false;

    // 16 bit unsigned int
    // total size of packet in bytes < 2^16 (64kb)
    public static final int MAX_PACKET=  65535;

    protected static final int LINE_TERMINATOR = 0;

    public static final String FILE_DATA = "fileData";
    public static final String RAW_DATA = "dalvefen/rawData";
    public static final String OBJECT_DATA = "dalvefen/objectData";

    protected static final byte OBEX_VERSION_BYTE = 0x10;
    public static final String OBEX_VERSION = "1.0";
    /////======================================================
    //// general request codes
    public static final int INVALID = 0x80000000;

    ////======================================================
    //// optype and status bytes
    // common messages
    protected static final byte CONTINUE = (byte)0x90;        // C
    protected static final byte SUCCESS = (byte)0xA0;         // C
    // requests
    protected static final byte PUT = 0x02;                   // R
    protected static final byte FINAL_PUT = (byte)0x82;       // R
    protected static final byte GET = 0x03;                   // R
    protected static final byte FINAL_GET = (byte)0x83;       // R

    /**
     * Only CONNECT gets its own subclass in createHeader and parseHeader(byte[]), and
     * getTopHeaderSize counts seven prefix bytes for it instead of three.
     */
    protected static final byte CONNECT = (byte)0x80;         // R
    protected static final byte DISCONNECT = (byte)0x81;      // R
    protected static final byte SETPATH = (byte)0x85;         // R
    protected static final byte ABORT = (byte)0xFF;           // R
    // status messages
    protected static final byte BAD_REQUEST = (byte)0xC0;     // S
    protected static final byte NOT_FOUND = (byte)0xC4;       // S
    protected static final byte FORBIDDEN = (byte)0xC3;       // S

    ////======================================================
    //// header identifiers
    public static final byte COUNT = (byte)0xC0;
    public static final byte NAME = (byte)0x01;
    public static final byte HTTP = (byte)'G';
    public static final byte TYPE = (byte)'B';
    public static final byte LENGTH = (byte)0xC3;
    public static final byte TIME_ISO_8601 = (byte)'D';
    public static final byte DESCRIPTION = (byte)0x05;
    public static final byte TARGET = (byte)'F';
    public static final byte BODY = (byte)'H';
    /**
     * The *_PARAM ids exist only inside the APPLICATION_PARAMETER header, so they can share values
     * with header ids such as NAME; the leading count entry that writeObject writes uses id 1, the
     * value of PARAM_COUNT_PARAM.
     */
    public static final byte BYTE_CODE_PARAM = 0x04;
    protected static final byte USE_SD_CARD_PARAM = 0x02;
    public static final byte PACKET_COUNT_PARAM = 0x03;
    protected static final byte PARAM_COUNT_PARAM = 0x01;
    public static final byte END_OF_BODY = (byte)'I';
    public static final byte WHO = (byte)'J';
    public static final byte CONNECTION_ID = (byte)0xC8;
    public static final byte APPLICATION_PARAMETER = (byte)'L';
    public static final byte OBJECT_CLASS = (byte)'O';
    public static final byte CONNECTION_UUID = -55;

    /**
     * Insertion order here is the wire order: getBaseHeaderStream, getBaseHeaderSize,
     * getHeaderList and toString all iterate this map, and putting an existing key again keeps its
     * original position.
     */
    protected final LinkedHashMap<Byte, Object> headers = new LinkedHashMap<>();
    /**
     * Decoded application parameters keyed by parameter id. The APPLICATION_PARAMETER entry in
     * headers holds this same map, so params added later show up there without another put.
     * Byte-sized params are stored as Byte and the packet count as Integer, which the casts in
     * writeObject rely on.
     */
    protected final LinkedHashMap<Byte, Object> applicationParams = new LinkedHashMap<>();
    /**
     * Zero until set by a constructor or by parsePacket; createRequest writes it as the first byte
     * of the packet.
     */
    protected byte opCode = 0;

    /**
     * Used by parseHeader(byte[]), where parsePacket overwrites the opcode with the packet's first
     * byte.
     */
    protected Headerset() {
    }

    protected Headerset(byte opCode) {
        this.opCode = opCode;
    }

    // accessors
    public byte getOpCode() { return opCode; }

    /**
     * Numeric headers come back as Long, TIME_ISO_8601 as Calendar, text headers as String,
     * byte-array headers as byte[], and APPLICATION_PARAMETER as the parameter map itself.
     */
    public Object getHeader(byte headerID){ return headers.get(headerID); }
    public Object getAppParam(byte paramId){ return applicationParams.get(paramId); }

    /**
     * A removed APPLICATION_PARAMETER stays in the map with a null value, so this returns false
     * for it although getHeaderList still lists its id.
     */
    public boolean hasHeader(byte headerID){ return headers.get(headerID) != null; }
    public boolean hasAppParam(byte paramId) { return applicationParams.get(paramId) != null;}

    /**
     * Ids in wire order, including an APPLICATION_PARAMETER entry kept with a null value.
     */
    public byte[] getHeaderList(){
        byte[] list = new byte[headers.size()];
        int i = 0;
        for (Map.Entry<Byte, Object> o : headers.entrySet()){
            list[i++] = o.getKey();
        }
        return list;
    }

    // modifiers
    public void setHeader(byte headerID, Object val){
        // check for type conversions
        if (!check(headerID, val))
            throw(new IllegalArgumentException("HeaderID " + getName(headerID) + " must be of type" + getTypeName(headerID) + ". Received " + val.getClass().getSimpleName()));

        // check lets null through for any id, so null removes the header; a non-null value goes
        // through setHeaderInternal, which converts numbers and unpacks application parameters.
        if (val != null)
            setHeaderInternal(headerID, val);
        else
            removeHeaderInternal(headerID);
    }

    /**
     * Packs one parameter as {id, value bytes} and hands it to setHeaderInternal, which unpacks it
     * again into applicationParams. Earlier params stay, so repeated calls accumulate and a
     * repeated id overwrites its value. Unknown ids are only logged here, while setHeaderInternal
     * throws for them.
     */
    public void setAppParameter(byte param, Object val){
        switch(param){
            case USE_SD_CARD_PARAM:
            case BYTE_CODE_PARAM:
                // Only the low byte survives: a value of 300 is stored as 44.
                byte vb = ((Number) val).byteValue();
                setHeaderInternal(APPLICATION_PARAMETER, new byte[]{param, vb});
                break;
            case PACKET_COUNT_PARAM:{
                int vi = ((Number) val).intValue();
                // Only elements 2 and 3 of the four-byte array are kept, so a count must fit in 16
                // bits; setHeaderInternal rebuilds the number from just those two bytes.
                byte[] arr = Utils.intToByteArray(vi);
                setHeaderInternal(APPLICATION_PARAMETER, new byte[]{param, arr[2], arr[3]});
                break;
            }
            default:
                Logger.e("OBEX_TEST", "Param " + param + " is not valid.");
        }
    }

    // validates the values
    private void setHeaderInternal(byte headerID, Object val){
        switch(headerID){
            case APPLICATION_PARAMETER:{
                if (val == null){
                    headers.put(APPLICATION_PARAMETER, null);
                }else {
                    byte[] fullVal = (byte[]) val;
                    // An over-long value is dropped without an exception and with a log line only
                    // in DEBUG mode.
                    if (fullVal.length > 0xFF) {
                        if (DEBUG) Logger.e(TAG, "Rejecting app param " + Integer.toHexString(headerID) + " because the value is greater than max size of 255 bytes.");
                        return;
                    }

                    Number value;
                    // The first byte is the parameter id and the rest is its data; an empty array
                    // throws ArrayIndexOutOfBoundsException here.
                    byte param = fullVal[0];
                    byte[] data = new byte[fullVal.length -1];
                    System.arraycopy(fullVal, 1, data, 0, data.length);

                    switch (param) {
                        case USE_SD_CARD_PARAM:
                        case BYTE_CODE_PARAM:
                            // The last data byte is the value, so {BYTE_CODE_PARAM, 7} stores Byte
                            // 7 and any extra leading data bytes are ignored.
                            value = data[data.length - 1];
                            break;
                        case PACKET_COUNT_PARAM:
                            // The last two data bytes fill indexes 2 and 3 of a zeroed four-byte
                            // array, the layout setAppParameter and writeObject take from
                            // Utils.intToByteArray, and are turned back into an Integer.
                            byte[] arr = new byte[4];
                            arr[2] = data[data.length - 2];
                            arr[3] = data[data.length - 1];
                            value = Utils.intFromByteArray(arr);
                            break;
                        default:
                            throw new IllegalArgumentException("Parameter " + Integer.toHexString(param) + " is not a valid application parameter.");
                    }
                    // The param is merged into the shared map and the header entry is pointed at
                    // that map, which also restores it after removeHeaderInternal left a null
                    // there.
                    applicationParams.put(param, value);
                    headers.put(APPLICATION_PARAMETER, applicationParams);
                }
                break;
            }
            default:
                headers.put(headerID, convertIfNeeded(headerID, val));
        }
    }

    /**
     * APPLICATION_PARAMETER keeps its key with a null value, holding its place in header order,
     * and loses all its params; other ids are removed outright, so setting them again appends them
     * at the end.
     */
    private void removeHeaderInternal(byte headerID){
        switch (headerID){
            case APPLICATION_PARAMETER:
                headers.put(APPLICATION_PARAMETER, null);
                applicationParams.clear();
                break;
            default:
                headers.remove(headerID);
        }
    }

    /**
     * Numeric headers are widened to Long whatever Number type is passed, so setHeader(LENGTH, 42)
     * stores 42L, because writeObject and getHeaderIdSize cast these values to Long.
     */
    private Object convertIfNeeded(byte headerID, Object value){
        Object v = value;
        switch (headerID) {
            case COUNT:
            case LENGTH:
            case CONNECTION_ID:
                v = ((Number) value).longValue();
                break;
        }

        return v;
    }

    // useful for debugging
    public static String getName(byte b) {
        // Opcodes and header ids go through one switch, so a value both use gets the single name
        // listed: LENGTH and FORBIDDEN are both 0xC3 and yield LENGTH. Unlisted values fall
        // through to the hex of the sign-extended int, so 0xC4 prints as ffffffc4.
        switch(b) {
            case CONNECT: return "CONNECT";
            case DISCONNECT: return "DISCONNECT";
            case FINAL_PUT: return "FINAL_PUT";
            case FINAL_GET: return "FINAL_GET";
            case CONTINUE: return "CONTINUE";
            case SUCCESS: return "SUCCESS";
            case BAD_REQUEST: return "BAD_REQUEST";
            case LENGTH: return "LENGTH";
            case CONNECTION_ID: return "CONNECTION_ID";
            case CONNECTION_UUID: return "CONNECTION_UUID";
            case ABORT: return "ABORT";
            case NAME: return "NAME";
            case PUT: return "PUT";
            case GET: return "GET";
            case DESCRIPTION: return "DESCRIPTION";
            case TYPE: return "TYPE";
            case TIME_ISO_8601: return "TIME_ISO_8601";
            case TARGET: return "TARGET";
            case HTTP: return "HTTP";
            case BODY: return "BODY";
            case END_OF_BODY: return "END_OF_BODY";
            case WHO: return "WHO";
            case APPLICATION_PARAMETER: return "APPLICATION_PARAMETER";
            case OBJECT_CLASS: return "OBJECT_CLASS";
        }
        return  Integer.toHexString(b);
    }

    /**
     * Decides what setHeader accepts: null for any id, any Number for the three numeric ids,
     * String for the text ids, Calendar for the time header and byte[] for the rest; an id not
     * listed is refused, so setHeader throws for it.
     */
    private static boolean check(int headerID, Object value){
        if (value == null)
            return true;

        switch (headerID){
            case Headerset.COUNT:
            case Headerset.LENGTH:
            case Headerset.CONNECTION_ID:
                if (!(value instanceof Number))
                    return false;
                break;
            case CONNECTION_UUID:
            case NAME:
            case DESCRIPTION:
            case TYPE:
                if (!(value instanceof String))
                    return false;
                break;
            case TIME_ISO_8601:
                return (value instanceof Calendar);
            case TARGET:
            case HTTP:
            case BODY:
            case END_OF_BODY:
            case WHO:
            case APPLICATION_PARAMETER:
            case OBJECT_CLASS:
                return (value instanceof byte[]);
            default:
                return false;
        }
        return true;
    }

    /**
     * Only feeds the exception message in setHeader; it names Long for the numeric ids because
     * convertIfNeeded stores them as Long, though check accepts any Number.
     */
    private static String getTypeName(byte headerId){

        switch (headerId){
            case TARGET:
            case HTTP:
            case WHO:
            case OBJECT_CLASS:
            case BODY:
            case END_OF_BODY:
            case APPLICATION_PARAMETER:
                return byte[].class.getCanonicalName();

            case CONNECTION_ID:
            case LENGTH:
            case COUNT:
                return Long.class.getCanonicalName();

            case NAME:
            case CONNECTION_UUID:
            case TYPE:
            case DESCRIPTION:
                return String.class.getCanonicalName();
            case TIME_ISO_8601:
                return Calendar.class.getCanonicalName();
            default:
                return Integer.toHexString(headerId) + "Is not a valid class.";
        }
    }

    /**
     * Returns the same bytes as createRequest, framed by debug log lines.
     */
    public byte[] getHeaderStream() throws IOException{
        if (DEBUG) Logger.d(TAG, "_____________________\nGenerating request.");
        byte[] request = createRequest();
        if (DEBUG) Logger.d(TAG, "Request generated.\n_____________________");
        return request;
    }

    /**
     * The ISO 8601 text of a TIME header. A trailing zone offset is added unless the calendar's
     * zone id is UTC.
     */
    private static String formatTime(Calendar date) {
        SimpleDateFormat format;
        // Only a zone whose id is UTC, in any case, drops the offset; a GMT zone still gets +0000,
        // making the text 20 characters instead of 15.
        if (date.getTimeZone().getID().equalsIgnoreCase("utc"))
            format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        else
            format = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
        // Formatting in the calendar's own zone writes the fields and offset as that calendar
        // holds them rather than in the JVM default zone.
        format.setTimeZone(date.getTimeZone());
        return format.format(date.getTime());
    }

    /** The calendar of a TIME header's text as formatTime writes it; without an offset it is UTC. */
    private static Calendar parseTime(String text) throws IOException {
        // Fifteen characters is the length of the pattern without an offset; longer text takes
        // everything from index 15 on as the offset, so a +0200 suffix gives the zone GMT+0200.
        boolean utc = text.length() <= 15;
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd'T'HHmmssZ");
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone(utc ? "UTC" : "GMT" + text.substring(15)));
        format.setTimeZone(date.getTimeZone());
        // A malformed time surfaces as IOException, so it aborts parsing like any other malformed
        // packet.
        try {
            date.setTime(format.parse(text));
        } catch (ParseException e) {
            throw new IOException("Invalid time " + text + ".");
        }
        return date;
    }

    /**
     * Writes one header as its id byte followed by a body whose layout depends on the id. Each
     * layout must match readObject's and the count from getHeaderIdSize, because createRequest
     * puts that count into the length field before this runs.
     */
    private void writeObject(byte key, Object obj, ByteArrayOutputStream eps) throws IOException {
        if (DEBUG) Logger.d(TAG, "\tKey: " + Headerset.getName(key) + "\n\tValue: " + obj + "\n\tAttribute size: " + getHeaderIdSize(key));

        // A null value, as left for a removed application parameter header, writes nothing, nor
        // does an application parameter header with no params.
        if (obj != null && !(key == APPLICATION_PARAMETER && applicationParams.isEmpty())) {
            eps.write(key);
            switch (key) {
                case Headerset.NAME:
                case Headerset.DESCRIPTION:
                case Headerset.TYPE:
                case Headerset.CONNECTION_UUID: {
                    // Encoded with the platform default charset; getHeaderIdSize sizes the same
                    // bytes, so id, text and two zeros come to the text length plus 3.
                    byte[] textBytes = ((String) obj).getBytes();
                    eps.write(textBytes);

                    // write double null.
                    eps.write(0);
                    eps.write(0);
                    break;
                }
                case Headerset.APPLICATION_PARAMETER: {
                    int valueLength;
                    int numKeys = applicationParams.size();

                    if (numKeys < 1) {
                        if (DEBUG) Logger.d(TAG, "\tThere are no params so leaving.");
                        break;
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // param count entry: id, size, value
                    stream.write(1);
                    stream.write(1);
                    // The count is a single byte, so with three params the stream starts 1, 1, 3;
                    // getHeaderIdSize counts this entry plus the id as its base of 4.
                    stream.write((byte) numKeys);

                    if (DEBUG) {
                        StringBuilder params = new StringBuilder();
                        params.append("\t\tParam: Param count ");
                        params.append("\n\t\tParameter size: 1 bytes ").append("\n\t\tValue: ").append(numKeys);
                        Logger.d(TAG, params.toString());
                    }

                    for (Map.Entry<Byte, Object> entry : applicationParams.entrySet()) {
                        byte paramKey = entry.getKey();

                        byte[] fullParamData;

                        switch (paramKey) {
                            case PACKET_COUNT_PARAM: {
                                // Only the two low bytes go out, matching the two-byte rebuild in
                                // readObject; the (int) cast relies on the value being an Integer.
                                int num = (int) entry.getValue();
                                byte[] intBytes = Utils.intToByteArray(num);
                                fullParamData = new byte[2];
                                fullParamData[0] = intBytes[2];
                                fullParamData[1] = intBytes[3];
                                if (DEBUG) {
                                    StringBuilder params = new StringBuilder();
                                    params.append("\t\tParam: Packet count ");
                                    params.append("\n\t\tParameter size: ").append(fullParamData.length).append(" bytes ");
                                    params.append("\n\t\tValue: ").append(num);
                                    Logger.d(TAG, params.toString());
                                }
                                break;
                            }
                            case BYTE_CODE_PARAM:
                            case USE_SD_CARD_PARAM:
                                fullParamData = new byte[1];
                                // The (byte) cast needs a Byte, which both setHeaderInternal and
                                // readObject store for these ids.
                                fullParamData[0] = (byte) entry.getValue();
                                if (DEBUG) {
                                    StringBuilder params = new StringBuilder();
                                    params.append("\t\t").append(paramKey == USE_SD_CARD_PARAM ? "Param: Use SD Card " : "Param: Byte code param");
                                    params.append("\n\t\tParameter size: ").append(fullParamData.length).append(" bytes ");
                                    params.append("\n\t\tValue: ").append(fullParamData[0]);
                                    Logger.d(TAG, params.toString());
                                }
                                break;
                            default:
                                // An id that readObject accepted without knowing it, stored with a
                                // null value, is written back as its id and a zero length.
                                fullParamData = new byte[0];
                        }

                        valueLength = fullParamData.length;
                        // Each param is id, one-byte length, then data: a packet count becomes 3,
                        // 2 and the two bytes kept above.
                        stream.write(paramKey);
                        stream.write((byte) valueLength);
                        stream.write(fullParamData);
                    }

                    byte[] array = stream.toByteArray();
                    eps.write(array);
                }
                break;
            case END_OF_BODY:
            case Headerset.BODY:
            case Headerset.TARGET:
            case Headerset.HTTP:
            case Headerset.WHO:
            case Headerset.OBJECT_CLASS: {
                byte[] body = (byte[]) obj;
                // This is the two-byte length prefix. readObject rebuilds it from these two bytes
                // as {0, 0, hi, lo}, so a value must stay under 65536 bytes.
                byte[] byteLength = Utils.intToByteArray(body.length);

                eps.write(byteLength[2]);
                eps.write(byteLength[3]);
                eps.write(body);
                break;
            }
            case Headerset.CONNECTION_ID:
            case Headerset.LENGTH:
            case Headerset.COUNT: {
                // Utils.longToByteArray supplies the eight bytes that getHeaderIdSize counts, with
                // the id, as 9 and that readObject reads back.
                long conn = (Long) obj;

                byte[] array = Utils.longToByteArray(conn);

                eps.write(array);
                break;
            }
            case Headerset.TIME_ISO_8601: {
                // The same text getHeaderIdSize measures, so a UTC calendar gives 15 characters
                // and 18 bytes with the id and terminators.
                byte[] dateBytes = formatTime((Calendar) obj).getBytes();

                eps.write(dateBytes);

                // write double null.
                eps.write(0);
                eps.write(0);
                break;
            }

            default:
                Logger.e(TAG, "\tKey " + Integer.toHexString(key) + " is not a valid header.");

            }
        }
    }

    /**
     * Consumes one header's body right after its id byte, mirroring writeObject, and stores the
     * decoded value straight into headers and applicationParams without setHeader's type checks.
     * It must stop exactly at the next id byte, since parseBaseHeaderStream reads the next key
     * from wherever this leaves the stream.
     */
    private void readObject(byte key, ByteArrayInputStream eps) throws IOException{
        switch(key) {
            case Headerset.NAME:
            case Headerset.DESCRIPTION:
            case Headerset.TYPE:
            case Headerset.CONNECTION_UUID:
            case Headerset.TIME_ISO_8601: {
                int b;
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                boolean doneLength = false;
                // The bytes are decoded with the platform default charset, as writeObject encodes
                // them. The first 0 byte is dropped and reading goes on. The value ends at the
                // second 0, wherever it falls, or at end of stream.
                while (((b = eps.read()) != -1)) {
                    // stop at the second nul terminator
                    if (b == 0){
                        if (!doneLength)
                            doneLength = true;
                        else
                            break;
                    }else{
                        text.write(b);
                    }
                }
                if (DEBUG) Logger.d(TAG, "\tValue: " + text.toString());
                // The time header shares the text reading and is then parsed into a Calendar; a
                // bad time aborts the whole packet with IOException.
                headers.put(key, key == TIME_ISO_8601 ? parseTime(text.toString()) : text.toString());
                break;
            }
            case Headerset.APPLICATION_PARAMETER: {
                byte paramKey, paramLength;

                // The count entry's id byte is read and not checked; only its length byte is
                // validated.
                byte appParam      = (byte)eps.read();
                byte appParamBytes = (byte)eps.read();
                // Lengths are signed bytes, so a length of 128 or more reads as negative and is
                // rejected along with 0.
                if (appParamBytes < 1)
                    throw new IOException("Invalid application parameter count size " + appParamBytes + ".");
                byte[] array = new byte[appParamBytes];

                // first entry holds the number of params
                array[0] = (byte)eps.read();
                // Only one count byte is read whatever length the entry declares, and it decides
                // how many params follow; a count byte above 127 is negative, so the loop reads
                // none.
                int numKeys = array[0];

                for (int i =0; i < numKeys; i++){
                    paramKey = (byte)eps.read();
                    paramLength = (byte)eps.read();
                    // minParamLength ensures the last one or two bytes taken below exist; unknown
                    // ids need 0 and are kept with a null value, and a negative length fails for
                    // every id.
                    if (paramLength < minParamLength(paramKey))
                        throw new IOException("Invalid length " + paramLength + " for application param " + paramKey + ".");
                    array = new byte[paramLength];

                    for (int j = 0; j < array.length; j++)
                        array[j] = (byte)eps.read();

                    Number o;

                    switch(paramKey) {
                        case USE_SD_CARD_PARAM:
                        case BYTE_CODE_PARAM:
                            // As in setHeaderInternal, the value comes from the tail of the data,
                            // so a longer param keeps only its last byte or last two bytes.
                            o = array[array.length -1];
                            break;
                        case PACKET_COUNT_PARAM:
                            byte[] size = new byte[4];
                            size[2] = array[array.length-2];
                            size[3] = array[array.length-1];
                            o = Utils.intFromByteArray(size);
                            break;
                        default:
                            o = null;
                            if (DEBUG) Logger.e(TAG, "An invalid application param of " + paramKey + " was read.");
                            break;
                    }

                    applicationParams.put(paramKey, o);
                }
                // Points the header at the shared map, which can still hold params set before
                // parsing, since parseBaseHeaderStream clears only headers.
                headers.put(APPLICATION_PARAMETER, applicationParams);
                break;
            }
            case Headerset.COUNT:
            case Headerset.LENGTH:
            case Headerset.CONNECTION_ID: {
                // Always eight bytes; at end of stream read returns -1, which the cast stores as
                // 0xFF.
                byte[] value = new byte[8];

                int i = 0;
                while (i < value.length) {
                    value[i] = (byte)eps.read();
                    i++;
                }
                if (DEBUG) Logger.d(TAG, "\tValue: " + Utils.longFromByteArray(value));
                headers.put(key, Utils.longFromByteArray(value));
                break;
            }
            case Headerset.END_OF_BODY:
            case Headerset.BODY:
            case Headerset.TARGET:
            case Headerset.HTTP:
            case Headerset.WHO:
            case Headerset.OBJECT_CLASS: {
                byte bhi = (byte)eps.read();
                byte blo = (byte)eps.read();
                // The length counts the body bytes alone, not the id or the two length bytes,
                // matching writeObject.
                byte[] lengthBytes = new byte[]{0, 0, bhi, blo};
                int length;
                length = Utils.intFromByteArray(lengthBytes);

                if (DEBUG){
                    StringBuilder sb = new StringBuilder();
                    sb.append("\tBody high byte: ").append(Integer.toHexString(bhi));
                    sb.append("\n\tBody Low Byte: ").append(Integer.toHexString(blo));
                    sb.append("\n\tParsed Length: ").append(length);
                    Logger.d(TAG, sb.toString());
                }
                byte[] array = new byte[length];
                // ByteArrayInputStream.read fills only what remains; if the stream is shorter than
                // the declared length, the rest of the array stays zero and the next key read hits
                // end of stream.
                eps.read(array);

                headers.put(key, array);
                break;
            }
            default:
                // Nothing past the id is consumed for an unknown key, so parsing resumes with the
                // following byte taken as the next id.
                Logger.e(TAG, "\tKey " + Integer.toHexString(key) + " is not a valid header.");
        }
    }

    /**
     * Lowest data length readObject accepts per param id, so its tail reads for the value stay
     * inside the array.
     */
    private static int minParamLength(byte paramKey) {
        switch (paramKey) {
            case USE_SD_CARD_PARAM:
            case BYTE_CODE_PARAM:
                return 1;
            case PACKET_COUNT_PARAM:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Concatenates writeObject output for each entry in insertion order; it carries no opcode or
     * length, which createRequest prepends.
     */
    protected byte[] getBaseHeaderStream() throws IOException {
        ByteArrayOutputStream eps = new ByteArrayOutputStream();

        if (DEBUG) Logger.d(TAG, "Writing bytes for " + getName(getOpCode()) + "\n\tNumber of attributes: " + headers.size());
        for (Map.Entry<Byte, Object> entry : headers.entrySet()) {
            if (DEBUG) Logger.d(TAG, "\t_____");

            byte key = entry.getKey();
            Object obj = entry.getValue();

            writeObject(key, obj, eps);
        }
        if (DEBUG) Logger.d(TAG, "\t_____\ndone writing");
        return eps.toByteArray();
    }

    protected void parseBaseHeaderStream(byte[] headerStream) throws IOException
    {
        ByteArrayInputStream instr = new ByteArrayInputStream(headerStream);
        parseBaseHeaderStream(instr);
    }

    /**
     * Replaces the current headers with the ones in the stream, reading until it runs out.
     */
    protected void parseBaseHeaderStream(ByteArrayInputStream eps) throws IOException {
        headers.clear();

        if (DEBUG) Logger.d(TAG, "Reading " + eps.available() + " bytes.");
        // read() gives -1 at end of stream, which the cast keeps as -1; an id byte of 0xFF casts
        // to the same value and also stops the loop.
        byte key = (byte)eps.read();
        while (key != -1){
            if (DEBUG) Logger.d(TAG, "\t_____\n\tKey = " + Headerset.getName(key));
            readObject(key, eps);
            if (DEBUG) Logger.d(TAG, "\tRemaining bytes = " + eps.available());
            key = (byte)eps.read();
        }
        if (DEBUG) Logger.d(TAG, "\t_____\ndone reading ");
        // Closing a ByteArrayInputStream has no effect, so the caller's stream stays usable.
        eps.close();
    }

    /**
     * Size of the packet for the current headers, with the prefix counted by getTopHeaderSize.
     */
    public int getCurrentTotalSize(){
        return getTopHeaderSize() + getBaseHeaderSize();
    }

    /**
     * Prefix bytes before the headers: opcode plus two length bytes, with four more for CONNECT.
     */
    public int getTopHeaderSize(){
        switch (opCode) {
            case CONNECT:
                return 7;
            default: return 3;
        }
    }

    /**
     * Sum of getHeaderIdSize over headers, which createRequest adds to 3 for the length field; an
     * unknown id adds 0.
     */
    public int getBaseHeaderSize(){
        int size = 0;
        for (Map.Entry<Byte, Object> entry : headers.entrySet()) {
            size += getHeaderIdSize(entry.getKey());
        }
        return size;
    }

    /**
     * Bytes writeObject emits for one header, id included; 0 when the value is null, so a removed
     * application parameter adds nothing.
     */
    public int getHeaderIdSize(byte key){
        int size = 0;
        switch (key){
            case Headerset.CONNECTION_UUID:
            case Headerset.NAME:
            case Headerset.DESCRIPTION:
            case Headerset.TYPE: {
                String s = (String) headers.get(key);
                if (s != null)
                    size = s.getBytes().length + 3;
                break;
            }
            case Headerset.TIME_ISO_8601: {
                Calendar date = (Calendar) headers.get(key);

                // sized from the formatted value, as writeObject writes it
                if (date != null) {
                    size = formatTime(date).getBytes().length + 3;
                }
                break;
            }

            case LENGTH:
            case CONNECTION_ID:
            case COUNT: {
                Long val = (Long) headers.get(key);
                if (val != null)
                    size = 9;
                break;
            }
            case BODY:
            case END_OF_BODY:
            case WHO:
            case HTTP:
            case OBJECT_CLASS:
            case TARGET: {
                byte[] array = (byte[]) headers.get(key);
                if (array != null)
                    size = array.length + 3;
                break;
            }
            case APPLICATION_PARAMETER:
                if (applicationParams.size() > 0){
                    // Id byte plus the three-byte count entry that writeObject writes first.
                    size = 4;
                    for (Map.Entry<Byte, Object > entry : applicationParams.entrySet()){

                        // Each param adds an id and a length byte, then 2 data bytes for a packet
                        // count, 1 for the byte params and none for unknown ids; a packet count
                        // plus one byte param totals 4 + 4 + 3 = 11.
                        size += 1;
                        size += 1;
                        switch (entry.getKey()) {
                            case PACKET_COUNT_PARAM:
                                size += 2;
                                break;
                            case BYTE_CODE_PARAM:
                            case USE_SD_CARD_PARAM:
                                size++;
                                break;
                        }
                    }
                }
                break;
            default:
                if (DEBUG) Logger.e(TAG, "\t" +Integer.toHexString(key) + " is not a header");
        }
        return size;
    }

    /**
     * Builds opcode, two-byte total length, then the headers; a single NAME header of "abc" gives
     * 3 + 6 = 9. The length is computed before the headers are written, so it is right only while
     * getHeaderIdSize matches writeObject, and only the low two bytes of the four-byte array are
     * kept.
     */
    protected byte[] createRequest() throws IOException {

        int length = 3 + getBaseHeaderSize();

        byte[] full = Utils.intToByteArray(length);
        byte[] t = new byte[]{opCode, full[2], full[3]};

        byte[] bytes = getBaseHeaderStream();

        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(t);
        request.write(bytes);
        request.flush();
        request.close();
        return request.toByteArray();
    }

    /**
     * Reads the three-byte prefix and parses every remaining byte as headers; the declared length
     * is only logged, so the array length decides where parsing stops.
     */
    protected void parsePacket(byte[] bytes) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        opCode = (byte)inputStream.read();
        byte[] buffer = new byte[4];
        buffer[2] = (byte)inputStream.read();
        buffer[3] = (byte)inputStream.read();

        int packLength = Utils.intFromByteArray(buffer);
        
        if (DEBUG) Logger.d(TAG, "parsed opCode = " + getName(opCode) +
                "\n\tpacket length set: = " + packLength +
                "\n\tnumber of bytes read: = " + bytes.length +
                "\n\tattributes size = " + (bytes.length - 3));
        parseBaseHeaderStream(inputStream);
    }

    /**
     * Blocks until one whole packet is read: first the three-byte prefix, then as many bytes as
     * its length field declares, a count that includes the prefix.
     */
    public static Headerset parseHeader(InputStream inputStream) throws IOException{

        // opcode followed by the two byte packet length
        byte[] buffer = new byte[3];
        int numRead = 0;
        // read may return fewer bytes than asked, so both loops keep reading until the count is
        // met; -1 means the stream ended mid-packet.
        while (numRead < 3){
            int nextCall = inputStream.read(buffer, numRead, 3 - numRead);
            if (nextCall > -1){
                numRead += nextCall;
            } else {
                throw new IOException("Socket pipeline is closed.");
            }
        }

        if (numRead >= 3){
            byte opCode = buffer[0];
            byte[] fullBuffer = new byte[4];
            fullBuffer[2] = buffer[1];
            fullBuffer[3] = buffer[2];
            int length = Utils.intFromByteArray(fullBuffer);
            // A length under 3 could not even hold the prefix already read.
            if (length < 3 || length > MAX_PACKET)
                throw new IOException("Invalid packet length " + length + ".");
            fullBuffer = new byte[length];

            // The prefix is copied in so the buffer is the whole packet, as parseHeader(byte[])
            // expects.
            fullBuffer[0] = buffer[0];
            fullBuffer[1] = buffer[1];
            fullBuffer[2] = buffer[2];
            while (numRead < length){
                int nextCall = inputStream.read(fullBuffer, numRead, length - numRead);
                if (nextCall > -1){
                    numRead += nextCall;
                } else {
                    throw new IOException("Socket pipeline is closed.");
                }
            }

            if (DEBUG) Logger.d(TAG, "_____________________\n" +
                            "parsing Packet:\n\t" +
                            "Number of bytes " + fullBuffer.length);
            Headerset h = parseHeader(fullBuffer);
            if (DEBUG) Logger.d(TAG, "Packet " + (h != null ? "successfully" : "unsuccessfully") + " parsed.\n_____________________");
            return h;
        } else {
            if (DEBUG) Logger.e(TAG , "Invalid packet. Size of " + numRead);
            return null;
        }
    }

    /**
     * Chooses the class from the opcode byte, ConnectHeaderset for CONNECT, then lets parsePacket
     * fill the new instance.
     */
    public static Headerset parseHeader(byte[] stream) throws IOException{
        Headerset header;

        if (stream == null || stream.length < 1)
            throw new IOException("Invalid packet. Size of " + (stream == null ? 0 : stream.length));

        switch (stream[0]){
            case CONNECT:
                header = new ConnectHeaderset();
                break;
            default:
                header = new Headerset();
        }

        header.parsePacket(stream);
        return header;
    }

    /**
     * Builds an empty Headerset for an outgoing packet, with the same CONNECT split as
     * parseHeader(byte[]).
     */
    public static Headerset createHeader(byte opCode){
        Headerset headerset;
        switch (opCode){
            case CONNECT:
                headerset = new ConnectHeaderset();
                break;
            default:
                headerset = new Headerset(opCode);
        }
        return headerset;
    }

    @Override
	public String toString(){
        // Lists the opcode and each header by name; APPLICATION_PARAMETER prints its parameter map
        // and a byte array prints as its object reference.
        StringBuilder sb = new StringBuilder();

        sb.append("_______");
        sb.append("\nOpCode: " + getName(opCode));
        for (Map.Entry<Byte, Object> entry : headers.entrySet()){
            byte key = entry.getKey();
            sb.append("\n\tHeader: " + getName(key) + " value = " +  headers.get(key));
        }

        return sb.toString();
    }

}
