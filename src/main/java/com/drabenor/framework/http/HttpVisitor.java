/*
 * Every public overload funnels into send, passing a method name and fixed nulls or flags, and
 * send runs the request on a worker from a lazily built cached pool. The worker opens the
 * connection, adds the token and any paired header arrays, writes a JSON or multipart body, reads
 * the reply, and then calls back through the WebResponse. shutDown and executor share the pool
 * field under the object lock.
 */
package com.drabenor.framework.http;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the member server's requests over HttpURLConnection on worker threads. Each request sends
 * 251658240 before it and 251658241 after it, and hands the HTTP status and the body bytes (the
 * error body for 4xx; status 0 and no body when no reply came) to the WebResponse's
 * dispatchResponse, one reply at a time, since the callers change shared members and tables there.
 * A token goes raw in the Authorization header. With the multipart flag the
 * JSON and the image go as multipart/related, the image part headed by the given header line.
 */
public class HttpVisitor {

	/**
	 * Ten seconds, used for both connecting and each read.
	 */
	private static final int TIME_OUT = 10000;
	/**
	 * Appears both in the Content-Type header and in the body's delimiters, which must match.
	 */
	private static final String BOUNDARY = "MyMultipartBoundary";

	private ExecutorService mExecutor;

	public void sendHttpGetResponseByteArray(String url, WebResponse response) {
		send("GET", url, null, null, null, null, null, false, response);
	}

	public void sendHttpGetResponseByteArray(String token, String url, WebResponse response) {
		send("GET", url, token, null, null, null, null, false, response);
	}

	public void sendHttpPostResponseByteArray(String url, String body, WebResponse response) {
		send("POST", url, null, null, body, null, null, false, response);
	}

	public void sendHttpPostResponseByteArray(String url, String[] names, String[] values,
			String body, WebResponse response) {
		// Names and values are paired by index, so values needs at least as many entries as names.
		send("POST", url, null, new String[][] { names, values }, body, null, null, false, response);
	}

	public void sendHttpPostResponseByteArray(String token, String url, String body,
			boolean multipart, WebResponse response) {
		send("POST", url, token, null, body, null, null, multipart, response);
	}

	public void sendHttpPostResponseByteArray(String token, String url, String json,
			InputStream img, String imgType, boolean multipart, WebResponse response) {
		send("POST", url, token, null, json, img, imgType, multipart, response);
	}

	public void sendHttpPutResponseByteArray(String url, String[] names, String[] values,
			String body, WebResponse response) {
		send("PUT", url, null, new String[][] { names, values }, body, null, null, false, response);
	}

	public void sendHttpPutResponseByteArray(String token, String url, String body,
			boolean multipart, WebResponse response) {
		send("PUT", url, token, null, body, null, null, multipart, response);
	}

	public void sendHttpPutResponseByteArray(String token, String url, String json,
			InputStream img, String imgType, boolean multipart, WebResponse response) {
		send("PUT", url, token, null, json, img, imgType, multipart, response);
	}

	public void sendHttpDeleteResponseByteArray(String token, String url, WebResponse response) {
		send("DELETE", url, token, null, null, null, null, false, response);
	}

	/**
	 * Stops the running requests. A later request starts new worker threads.
	 */
	public synchronized void shutDown() {
		if (mExecutor != null) {
			// Interrupts the workers and drops queued tasks; clearing the field lets executor
			// build a new pool.
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	private synchronized ExecutorService executor() {
		if (mExecutor == null) {
			// A cached pool starts a thread for a request when no idle worker exists and reuses
			// idle ones.
			mExecutor = Executors.newCachedThreadPool();
		}
		return mExecutor;
	}

	private void send(final String method, final String url, final String token,
			final String[][] headers, final String body, final InputStream img,
			final String imgType, final boolean multipart, final WebResponse response) {
		executor().execute(new Runnable() {
			@Override
			public void run() {
				response.sendMessage(251658240);
				// Status 0 and a null reply remain if opening or sending fails.
				int code = 0;
				byte[] reply = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIME_OUT);
					conn.setReadTimeout(TIME_OUT);
					conn.setRequestMethod(method);
					if (token != null) {
						conn.addRequestProperty(HttpUrl.Authorization, token);
					}
					for (int i = 0; headers != null && i < headers[0].length; i++) {
						conn.addRequestProperty(headers[0][i], headers[1][i]);
					}
					if (body != null) {
						// The payload is built before the body is sent, so a failing image read
						// ends the request before anything goes out.
						byte[] payload = multipart ? multipart(body, img, imgType) : body.getBytes("UTF-8");
						conn.setRequestProperty("Content-Type", multipart
								? "multipart/related; boundary=" + BOUNDARY : "application/json");
						conn.setDoOutput(true);
						OutputStream out = conn.getOutputStream();
						try {
							out.write(payload);
						} finally {
							out.close();
						}
					}
					code = conn.getResponseCode();
					// Statuses of 400 and above come through the error stream, which can be null;
					// that gives an empty body instead.
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					reply = in == null ? new byte[0] : read(in);
				} catch (IOException e) {
					e.printStackTrace();
					closeQuietly(img);
					if (conn != null) {
						conn.disconnect();
					}
				}
				// The lock is the class object, so replies are serialized across all HttpVisitor
				// instances, not only this one.
				synchronized (HttpVisitor.class) {
					response.dispatchResponse(code, reply);
				}
				response.sendMessage(251658241);
			}
		});
	}

	private static byte[] multipart(String json, InputStream img, String imgType)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Layout: a JSON part, an optional image part whose header line is imgType verbatim, such
		// as Content-Type: image/png, then the closing delimiter ending in two dashes.
		out.write(("--" + BOUNDARY + "\r\nContent-Type: application/json\r\n\r\n" + json + "\r\n")
				.getBytes("UTF-8"));
		if (img != null) {
			out.write(("--" + BOUNDARY + "\r\n" + imgType + "\r\n\r\n").getBytes("UTF-8"));
			out.write(read(img));
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	/**
	 * Closes the stream when done, so building a multipart body consumes and closes the image
	 * stream.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
