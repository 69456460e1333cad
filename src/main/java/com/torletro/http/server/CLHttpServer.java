/*
 * Runs a small HTTP server: start binds a ServerSocket, trying up to five consecutive ports, and
 * launches a daemon thread whose run loop accepts connections and gives each to a new
 * HttpServerSession. Each session reads one request on its own daemon thread, asks the registered
 * commanders in turn for a handler, lets the first one found write the response, and turns
 * failures into an error response. The commander map is shared between these threads and guarded
 * by mCommandersLock, while the volatile mStarted tells the accept loop when to stop.
 */
package com.torletro.http.server;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.torletro.http.server.HttpException.HttpStatusException;

public class CLHttpServer implements Runnable {
	private final static String TAG = "CunaHttpServer";
	
	/**
	 * Volatile because stop runs on a caller's thread while run reads it on the accept thread.
	 */
	private volatile boolean mStarted = false;
	
	private ServerSocket mServerSocket = null;
	
	/**
	 * The requested port until start succeeds, then the port actually bound; with 0 the system
	 * picks one.
	 */
	private int mServerPort = 0;
	private final static String DEFAULT_COMMANDER_NAME = "DEFAULT";
	/**
	 * The constructor's commander sits under DEFAULT, and adding under an existing name replaces
	 * it; HashMap iteration order decides which commander is asked first.
	 */
	private HashMap<String, IHttpCommander> mCommanders = new HashMap<String, IHttpCommander>();
	private Object mCommandersLock = new Object();
	
	private ICunaHttpServerCallback mCallback;
	
	public interface ICunaHttpServerCallback {
		public void onStart();
		public void onStop();
		public void OnMessage(String msg);
	}
	
	public CLHttpServer(int port, IHttpCommander commander) throws IOException {
		this(port, commander, null);
	}
	public CLHttpServer(int port, IHttpCommander commander, ICunaHttpServerCallback callback) throws IOException {
		mServerPort = port;
		if (callback == null) {
			mCallback = new DummyCallback();
		}
		else this.mCallback = callback;
		synchronized (mCommandersLock) {
			this.mCommanders.put(DEFAULT_COMMANDER_NAME, commander);
		}
	}
	
	public void addCommander(String name, IHttpCommander commander) {
		synchronized (mCommandersLock) {
			this.mCommanders.put(name, commander);
		}
	}
	
	public void start() throws IOException {
		// try up to 5 consecutive ports
		int max_try = 5;
		do
		{
			try
			{
				mServerSocket = new ServerSocket(mServerPort);
				mServerPort = mServerSocket.getLocalPort(); // the port taken for port 0
				// Set before the thread starts so its loop does not exit at once.
				mStarted = true;
				Thread thread = new Thread(this);
				thread.setName("CunaHttpServer thread");
				thread.setDaemon(true);
				thread.start();
				// Called on the caller's thread, after the accept thread is already running.
				mCallback.onStart();
				break;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Example: starting at 8080 with every port busy, attempts go 8080 to 8084, then
			// mServerPort is 8085 and the message names 8084.
			mServerPort++;
			if (--max_try == 0) {
				mCallback.OnMessage("Fail");
				throw new IOException("No port free up to " + (mServerPort - 1));
			}
		}
		while (true);
	}

	public void stop() throws IOException {
		// cleared before the close, so the accept thread ends at the exception the close raises
		if (mStarted) {
			mStarted = false;
		}
		if (mServerSocket != null) {
			mServerSocket.close();
		}
		mCallback.onStop();
	}

	public void run() {
		// Errors from accept, including the one a close raises, are only logged, and the loop goes
		// on while mStarted holds.
		while (mStarted)
		{
			try {
				Log.d(TAG, "ready for accept socket");
				Socket socket = mServerSocket.accept();
				Log.d(TAG, "accept a connection");
				// The session starts its own thread in its constructor, so this loop goes straight
				// back to accept.
				new HttpServerSession(socket);
				Log.d(TAG, "already taken by session handler to serve");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isStarted() { return mStarted; }

	public int getPort() { return mServerPort; }

	private class DummyCallback implements ICunaHttpServerCallback {
		@Override
		public void OnMessage(String msg) {
		}
		@Override
		public void onStart() {
		}
		@Override
		public void onStop() {
		}
	}
	
	/**
	 * Serves one connection: the constructor records the local root URL and starts the thread, and
	 * run reads a single request, answers it and closes the socket.
	 */
	public class HttpServerSession implements Runnable {
		private Socket mSocket;
		private Thread mThread;
		private String mLocalRootUrl = null;

		public HttpServerSession(Socket socket) {
			this.mSocket = socket;
			String socketDesc = socket.getLocalAddress().toString();
			int pos = socketDesc.indexOf('/');
			mLocalRootUrl = "http://" + socketDesc.substring(pos + 1) + ":" + socket.getLocalPort();
			mThread = new Thread(this);
			mThread.setName("HttpServerSession Thread");
			mThread.setDaemon(true);
			mThread.start();
		}

		public void run() {
			try {
				HttpRequest request = new HttpRequest(this);
				HttpResponse response = new HttpResponse(this);
				// The response echoes the request's protocol version in its status line.
				response.version = request.version;
				IHttpRequestHandler handler = null;
				try {
					// The lock is held while every commander is asked, so addCommander waits until
					// the search ends.
					synchronized (CLHttpServer.this.mCommandersLock) {
						Iterator<Map.Entry<String, IHttpCommander>> itr = CLHttpServer.this.mCommanders.entrySet().iterator();
						while (itr.hasNext()) {
							IHttpCommander commander = itr.next().getValue(); 
							handler = commander.createRequestHandler(request);
							if (handler != null) break;
						}
					}
					if (handler == null)
					{
						throw new HttpStatusException(CLHttpStatus.HTTP_BAD_REQUEST, "BAD REQUEST: CANNOT FIND CORRESPONDING HANDLER");
					}
					handler.handleRequest(request, response);
				} catch (HttpStatusException ex) {
					SendErrorResponse(ex);
				} catch (Exception ex) {
					ex.printStackTrace();
					SendErrorResponse(new HttpStatusException( CLHttpStatus.HTTP_INTERNAL_SERVER_ERROR, ex.getMessage()));
				}
			} catch (Exception ex) {
				Log.d(TAG, String.valueOf(ex.getMessage())); // the message may be null
			}
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "Serving one connection done.");
		}

		/**
		 * Builds a fresh HTTP/1.1 response with the exception's status and its message as body, so
		 * headers set on the handler's response are not carried over.
		 */
		private void SendErrorResponse(HttpStatusException ex) throws HttpStatusException, IOException {
			HttpResponse response = new HttpResponse(this);
			response.version = HttpMessage.HTTP_1_1;
			response.status = ex.status;
			OutputStream out = response.getSendContentStream();
			String exMsg = ex.getMessage();
			if (exMsg != null) {
				PrintWriter writer = new PrintWriter(out);
				writer.write(exMsg);
				writer.flush();
				writer.close();
			}
			out.close();
		}

		public InputStream getInputStream() throws IOException {
			return mSocket.getInputStream();
		}

		public OutputStream GetOutputStream() throws IOException {
			return mSocket.getOutputStream();
		}

		public String getLocalRootUrl() {
			return mLocalRootUrl;
		}
	}
}
