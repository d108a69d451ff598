/*
 * Static helpers that convert longs and ints to and from big-endian byte arrays, pack a sequence
 * of Serializable objects into one Java serialization stream and unpack them, and drain an
 * InputStream into a byte array. The number codecs are symmetric: a value written by
 * longToByteArray or intToByteArray reads back unchanged from the matching FromByteArray method at
 * index 0. objectToBytes and bytesToObject pair up the same way, and both report failure by
 * logging and returning null rather than throwing.
 */
package com.dalvefen.sg.shared.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class ByteUtils {

    private static String TAG = "Byte_Utils";

    public static int BaseFlags = 0x00000093;

    /**
     * Returns one pseudo-random long from a newly created Random, so any value in the full long
     * range can come back, negatives included.
     */
    public static long randomLong()
    {
        long result = 0;
        Random rnd = new Random();
        result += rnd.nextLong();
        return  result;
    }

    /**
     * Writes the most significant byte first, and each cast keeps only the low eight bits of its
     * shift, so 258L gives {0,0,0,0,0,0,1,2}.
     */
    public static byte[] longToByteArray(long value) {
        return new byte[]{
                (byte) (value >> 56),
                (byte) (value >> 48),
                (byte) (value >> 40),
                (byte) (value >> 32),
                (byte) (value >> 24),
                (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) value
        };
    }

    public static long longFromByteArray(byte[] bytes){
        return longFromByteArray(bytes,0);
    }

    /**
     * Needs eight bytes from startindex onward, or indexing throws. Each byte after the first is
     * masked with 0xFF so its sign does not spread into higher bits. Because the shifted bytes
     * never overlap, XOR combines them the same way OR would. The first byte needs no mask because
     * shifting it left by 56 pushes out its sign-extension bits.
     */
    public static long longFromByteArray(byte[] bytes, int startindex){
        return ((long) bytes[startindex++] << 56) ^
                ((long) (bytes[startindex++] & 0xFF) << 48) ^
                ((long) (bytes[startindex++] & 0xFF) << 40) ^
                ((long) (bytes[startindex++] & 0xFF) << 32) ^
                ((long) (bytes[startindex++] & 0xFF) << 24) ^
                ((long) (bytes[startindex++] & 0xFF) << 16) ^
                ((long) (bytes[startindex++] & 0xFF) << 8) ^
                ((long) (bytes[startindex] & 0xFF));
    }

    public static byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) (value >> 24),
                (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) value
        };
    }

    public static int intFromByteArray(byte[] bytes){
        return intFromByteArray(bytes,0);
    }

    /**
     * Int counterpart of the long reader, needing four bytes from startindex. For {0,0,1,2} it
     * yields (1 << 8) ^ 2 = 258. Without the mask, a byte 0xFF would read as -1 and set every
     * upper bit.
     */
    public static int intFromByteArray(byte[] bytes, int startindex){
        return (bytes[startindex++] << 24) ^
                ((bytes[startindex++] & 0xFF) << 16) ^
                ((bytes[startindex++] & 0xFF) << 8) ^
                ((bytes[startindex] & 0xFF));
    }

    /**
     * Writes every element, nulls included, into one ObjectOutputStream, so all of them share a
     * single stream header. Returns null for null input or any write error. An empty array still
     * yields the header bytes.
     */
    public static byte[] objectToBytes(Serializable[] in) {
        byte[] objBytes = null;
        if(in != null) {
            // Convert objects to bytes
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(bos);
                for(Serializable obj : in) {
                    out.writeObject(obj);
                }
                // Flushing the object stream before toByteArray pushes its buffered block data
                // into bos, so the final bytes are not left out.
                out.flush();
                bos.flush();
                objBytes = bos.toByteArray();
            } catch (IOException ex) {
                Logger.e(TAG, "Error marsheling data.");
            } finally {
                try {
                    bos.close();
                } catch (IOException ex) {
                    // ignore close exception
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    // ignore close exception
                }
            }
        }

        return objBytes;
    }

    /**
     * Reads objects until the backing byte stream is exhausted, so it expects the layout
     * objectToBytes produces: one header followed by back-to-back objects. A class that cannot be
     * loaded is logged and reading goes on. An IOException stops reading but keeps the objects
     * already read. Returns null when the input is null or nothing was read, never an empty array.
     */
    public static Serializable[] bytesToObject(byte[] bytes) {

        Serializable[] objs = null;
        if(bytes != null) {

            List<Serializable> objList = new LinkedList<>();

            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(bis);
                while (bis.available() > 0) {
                    try {
                        Object o = in.readObject();
                        objList.add((Serializable) o);
                    } catch (ClassNotFoundException ex1) {
                        Logger.e(TAG, "Class was not found for object.");
                    }
                }
            } catch (IOException ex) {
                Logger.e(TAG, "Error parsing out data stream.");
            } finally {
                try {
                    bis.close();
                } catch (IOException ex) {
                    // ignore close exception
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                    // ignore close exception
                }
            }
            if (objList.size() > 0) {
                objs = new Serializable[objList.size()];
                objList.toArray(objs);
            }
        }

        return objs;
    }

    /**
     * Copies the stream in 16 KB chunks until read returns -1. It does not close the stream, and
     * read errors propagate to the caller.
     */
    public static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[16384];

        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
    }
}
