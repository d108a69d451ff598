package com.dalvefen.sg.common;

import android.webkit.MimeTypeMap;

import com.dalvefen.sg.shared.utilities.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Random;

public class Utils {

	public static long randomLong() {
		Random r = new SecureRandom();
		
		long min = 0L;
 
		return min + (long) (r.nextDouble() * Long.MAX_VALUE);
	}
	
	public static byte[] longToByteArray(long value) {
	    return new byte[] {
	        (byte)(value >> 56),
	        (byte)(value >> 48),
	        (byte)(value >> 40),
	        (byte)(value >> 32),
	        (byte)(value >> 24),
	        (byte)(value >> 16),
	        (byte)(value >> 8),
	        (byte)value
	    };
	}
	
	public static long longFromByteArray(byte[] bytes) {
		return longFromByteArray(bytes, 0);
	}

	public static long longFromByteArray(byte[] bytes, int offset) {
	    return ((long)bytes[offset] << 56) ^
	           ((long)bytes[offset + 1] & 0xFF) << 48 ^
	           ((long)bytes[offset + 2] & 0xFF) << 40 ^
	           ((long)bytes[offset + 3] & 0xFF) << 32 ^
	           ((long)bytes[offset + 4] & 0xFF) << 24 ^
	           ((long)bytes[offset + 5] & 0xFF) << 16 ^
	           ((long)bytes[offset + 6] & 0xFF) << 8 ^
	           ((long)bytes[offset + 7] & 0xFF);
	}
	
	public static byte[] intToByteArray(int i) {
        return new byte[] {
                (byte)(i >> 24),
                (byte)(i >> 16),
                (byte)(i >> 8),
                (byte)i
        };
}
	
	public static int intFromByteArray(byte[] bytes) {
	    return intFromByteArray(bytes, 0);
	}

	public static int intFromByteArray(byte[] bytes, int offset) {
	    return bytes[offset] << 24 ^
	           (bytes[offset + 1] & 0xFF) << 16 ^
	           (bytes[offset + 2] & 0xFF) << 8 ^
	           (bytes[offset + 3] & 0xFF);
	}
	
	public static byte[] objectToBytes(Serializable object) {
		byte[] bytes = null;
		
		if(object == null)
			return bytes;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(bos);   
			out.writeObject(object);
			// OK we have an object stream now write that to the byte buffer.
			out.flush();
			bos.flush();
			bytes = bos.toByteArray();
		} catch (IOException ex) {
			Logger.e("Utils", "Error marsheling data.");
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
		
		return bytes;
	}
	
	public static Serializable bytesToObject(byte[] bytes) {
		Serializable object = null;
		
		if(bytes == null)
			return object;
		
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(bis) {
				// Only the app's own classes, java.lang's values and arrays of them are read, so the
				// bytes can build no other object.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName().replaceFirst("^\\[+L?", "");
					if (!name.startsWith("com.dalvefen.sg.") && !name.matches("java\\.lang\\.\\w+;?|[ZBCSIJFD]"))
						throw new InvalidClassException(name, "not allowed");
					return super.resolveClass(desc);
				}
			};
			// Read the serialized object back
			object =  (Serializable) in.readObject();
		} catch (ClassNotFoundException e) {
			// ignore don't care
		} catch (IOException ex) {
			Logger.e("Utils", "Error parsing out data stream.");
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
		
		return object;
	}

	/**
	 * Escapes the read in string
	 * @param text the string to escape
	 * @return the escaped string
	 */
	public static String serializeEscape(String text) {
		final StringBuilder result = new StringBuilder();

		StringCharacterIterator iterator = new StringCharacterIterator(text);
		char c = iterator.current();
		while (c != CharacterIterator.DONE){

			switch (c) {
			case '\\':
				result.append("\\\\");
				break;
			case '"':
				result.append("\\\"");
				break;
			case '/':
				result.append("\\/");
				break;
			case '\b':
				result.append("\\b");
				break;
			case '\f':
				result.append("\\f");
				break;
			case '\n':
				result.append("\\n");
				break;
			case '\r':
				result.append("\\r");
				break;
			case '\t':
				result.append("\\t");
				break;
			default:
				//the char is not a special one
				//add it to the result as is
				result.append(c);
				break;
			}
			c = iterator.next();
		}

		return result.toString();
	}

	/**
	 * Converts the ip address from an integer to a string.
	 * @param ip4NumericValue the raw ip address from the wifi service.
	 * @return the ip address in the normal 4 octet string format.
	 */
	public static String IP4IntToString(int ip4NumericValue) {
		int bigEndianIP4NumericValue = ip4NumericValue;
		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
			bigEndianIP4NumericValue = Integer.reverseBytes(ip4NumericValue);
		}
		byte[] numericIPByteArray =  BigInteger.valueOf(bigEndianIP4NumericValue).toByteArray();
		String ipString = null;
		try {
			ipString = InetAddress.getByAddress(numericIPByteArray).getHostAddress();
		} catch (UnknownHostException ex) {
			// Error converting the integer to a String. got unknown host.
		}
		return ipString;
	}

	public static String getMimeType(String url) {
		return getMimeType(new File(url));
	}

	public static String getMimeType(File file) {
		String type = "";
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());

		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();

			type=mime.getMimeTypeFromExtension(extension);
			if (type==null) type="";
		}

		return type;
	}

	public static boolean isOfType(final String mimePrefix, final String mimeType) {
		return  mimeType != null && mimePrefix != null && mimeType.startsWith(mimePrefix+"/");
	}

}
