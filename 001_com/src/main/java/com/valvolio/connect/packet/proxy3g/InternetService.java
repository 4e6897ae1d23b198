/*
 * Keeps one relay link open while a relay token is stored, and answers the browser requests it
 * carries. A daemon thread checks the link about once a second; it drops and reopens it when it
 * has closed, after a network change or when a call has ended. Each new channel gets a
 * RelayRequest. The connection queues that request's frames, and a worker thread reads the head
 * frame. The thread picks a handler from a fresh HandlerRegistry and feeds it the body frames
 * until the end or a cancel. The connection field is shared with other code and is replaced only
 * under the service's lock.
 */
package com.valvolio.connect.packet.proxy3g;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.valvolio.Logger;
import com.valvolio.connect.packet.HandlerFactory;
import com.valvolio.connect.packet.Packet;
import com.valvolio.connect.packet.PacketConnection;
import com.valvolio.connect.packet.PacketHandler;
import com.valvolio.connect.packet.PacketJsonParser;
import com.valvolio.connect.packet.proxy3g.handler.FileUploadHandler;
import com.valvolio.connect.packet.proxy3g.handler.HandlerRegistry;
import com.valvolio.connect.packet.proxy3g.handler.RequestHandler;
import com.valvolio.connect.packet.proxy3g.responses.ByteDownloadHandler;
import com.valvolio.connect.packet.proxy3g.responses.CacheFileHandler;
import com.valvolio.connect.packet.proxy3g.responses.ContactJsonHandler;
import com.valvolio.connect.packet.proxy3g.responses.DataStatusHandler;
import com.valvolio.connect.packet.proxy3g.responses.FaviconHandler;
import com.valvolio.connect.packet.proxy3g.responses.FileDownloadHandler;
import com.valvolio.connect.packet.proxy3g.responses.JsonForwardHandler;
import com.valvolio.connect.packet.proxy3g.responses.JsonLookupHandler;
import com.valvolio.connect.packet.proxy3g.responses.JsonRequestHandler;
import com.valvolio.connect.packet.proxy3g.responses.LanguageFileHandler;
import com.valvolio.connect.packet.proxy3g.responses.OkResponseHandler;
import com.valvolio.connect.packet.proxy3g.responses.OperationHandler;
import com.valvolio.connect.packet.proxy3g.responses.PasswordCheckHandler;
import com.valvolio.connect.packet.proxy3g.responses.SendToWebHandler;
import com.valvolio.connect.packet.proxy3g.responses.SessionAcceptHandler;
import com.valvolio.connect.packet.proxy3g.responses.UuidHandler;
import com.valvolio.connect.packet.proxy3g.responses.WebRootHandler;
import com.valvolio.connect.packet.proxy3g.responses.ZipDownloadHandler;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.DiskPathRegistry;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.settings.PrefsReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Keeps the relay link while the account has a relay token: connects to the relay, logs in with
 * the token and the device id (channel 0), and answers the browser requests the relay frames on
 * the other channels with the handlers at the servlets' paths. The link is made again when it
 * drops, when the network changes and after a call.
 *
 * Relay to phone, per request on channel X (type Y is the relay's socket id, echoed back): a head
 * frame {"method","uri","headers","params"} (header names lower-case), action 2 when no body
 * follows, else action 1 and body frames (action 0, the last 2, 9 = cancelled). An action-9 frame
 * on a channel with no request cancels the stream running on it.
 */
public class InternetService extends Service implements HandlerFactory {

	/** The relay address setting, host:port. */
	public static final String RELAY_ADDRESS = "relay_address";
	/**
	 * Used when the relay address setting is missing; the value must be host:port, since
	 * openConnection splits on ':'.
	 */
	public static final String DEFAULT_RELAY_ADDRESS = "127.0.0.1:9010";
	/**
	 * Milliseconds the link thread sleeps between checks, so a failed link is retried at most
	 * about once a second.
	 */
	private static final int RETRY_DELAY = 1000;

	/**
	 * Static so that other code can push events over the current link; null while no link is open.
	 */
	public static ProxyConnection connection;

	private Thread linkThread;
	private volatile boolean running;
	/**
	 * Set by the connectivity receiver and cleared by keepLinked, which then drops the link once
	 * for each change.
	 */
	private volatile boolean networkChanged;

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registering for this action at once delivers the current sticky state; ignoring it
			// keeps onCreate from forcing a needless reconnect.
			if (!isInitialStickyBroadcast()) {
				networkChanged = true;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Disks are registered before the link thread starts, so handlers can map paths for the
		// first request.
		DiskPathRegistry.addDefaultDisks(this);
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without a token there is no login to send; START_NOT_STICKY keeps the system from
		// restarting the service.
		if (MydroidApp.getSettings().getToken3g() == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Repeated start commands reuse the running thread instead of opening a second link.
		if (linkThread == null) {
			running = true;
			linkThread = new Thread("Relay Link Thread") {
				@Override
				public void run() {
					keepLinked();
				}
			};
			linkThread.setDaemon(true);
			linkThread.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Clearing running first ends the loop in keepLinked and makes an openConnection still in
		// progress close its new link instead of publishing it.
		running = false;
		unregisterReceiver(networkReceiver);
		if (linkThread != null) {
			// Interrupting wakes the thread from its one-second sleep so it sees running is false
			// sooner.
			linkThread.interrupt();
			linkThread = null;
		}
		closeConnection();
		super.onDestroy();
	}

	private void keepLinked() {
		while (running) {
			// A reconnectFlag of -1 (call ended) or a network change forces a fresh link; both are
			// reset first so each event causes one reconnect.
			if (ProxyConnection.reconnectFlag == -1 || networkChanged) {
				ProxyConnection.reconnectFlag = 0;
				networkChanged = false;
				closeConnection();
			}
			// Reopening here also covers a failed earlier attempt, so a refused connection is
			// simply tried again on the next pass.
			if (connection == null || !connection.isConnected()) {
				closeConnection();
				openConnection();
			}
			try {
				Thread.sleep(RETRY_DELAY);
			} catch (InterruptedException e) {
			}
		}
	}

	private void openConnection() {
		// The token is read again because it may have been cleared since the service started; then
		// no attempt is made this pass.
		String token = MydroidApp.getSettings().getToken3g();
		if (token == null) {
			return;
		}
		String[] address = PrefsReader.readString(PreferenceManager.getDefaultSharedPreferences(this),
				RELAY_ADDRESS, DEFAULT_RELAY_ADDRESS).split(":");
		try {
			Socket socket = new Socket();
			// A setting without ':' or with a bad port throws here and is only logged, so the
			// attempt repeats every second.
			socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 10000);
			ProxyConnection link = new ProxyConnection(socket, this);
			JSONObject login = new JSONObject();
			login.put("Token", token);
			login.put("MCode", CommonUtils.getDeviceId(this));
			byte[] data = login.toString().getBytes("UTF-8");
			Packet packet = new Packet(0, 0, data.length, 1, 0, 0);
			packet.setData(data);
			// The login frame goes out before the link is published, so no event frame can reach
			// the relay ahead of it.
			link.send(packet);
			// Same lock as closeConnection; if onDestroy cleared running during the connect, the
			// new link is closed rather than left open after shutdown.
			synchronized (this) {
				if (!running) {
					link.close();
					return;
				}
				connection = link;
			}
			MydroidApp.getNotifier().setProxyRunning(this, true);
			Logger.info("relay link open " + socket);
		} catch (Exception e) {
			Logger.info("relay link failed " + e);
		}
	}

	/**
	 * Safe to call repeatedly: the notifier is told the proxy stopped only when a link was
	 * actually closed.
	 */
	private synchronized void closeConnection() {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			connection = null;
			MydroidApp.getNotifier().setProxyRunning(this, false);
		}
	}

	@Override
	public PacketHandler createHandler(Packet p) {
		// Each call returns a new handler with its own frame queue and thread, so requests on
		// different channels never share state.
		return new RelayRequest();
	}

	/** The handlers at the paths the servlets use; a new set per request, as handlers keep request fields. */
	private HandlerRegistry createRegistry() {
		HandlerRegistry registry = new HandlerRegistry();
		registry.setDefaultHandler(new WebRootHandler(this, registry));
		registry.setCacheFileHandler(new CacheFileHandler(this, registry));
		registry.register("/favicon.ico", new FaviconHandler(this, registry));
		registry.register("/lang.js", new LanguageFileHandler(this, registry));
		// Uploads through the relay are placed relative to the external storage root.
		registry.register("/webapps/file/uploader",
				new FileUploadHandler(this, registry, Environment.getExternalStorageDirectory()));
		registry.register("/webapps/file/uploadbeforsd", new JsonForwardHandler(this, registry));
		registry.register("/webapps/explorer", new SendToWebHandler(this, registry));
		registry.register("/webapps/contact", new ContactJsonHandler(this, registry));
		registry.register("/webapps/sms", new JsonLookupHandler(this, registry));
		registry.register("/webapps/install", new JsonRequestHandler(this, registry));
		registry.register("/webapps/msg", new UuidHandler(this, registry));
		registry.register("/webapps/statistics", new OperationHandler(this, registry));
		registry.register("/webapps/closeservice", new OkResponseHandler(this, registry));
		registry.register("/webapps/login", new PasswordCheckHandler(this, registry));
		registry.register("/webapps/login2", new SessionAcceptHandler(this, registry));
		registry.register("/webapps/download", new FileDownloadHandler(this, registry));
		registry.register("/webapps/downmedia", new ByteDownloadHandler(this, registry));
		registry.register("/webapps/zipdownbefor", new DataStatusHandler(this, registry));
		registry.register("/webapps/zipdownafter", new ZipDownloadHandler(this, registry));
		return registry;
	}

	/**
	 * Values are copied as strings via optString; a missing object yields an empty map, so
	 * handlers never receive null headers or params.
	 */
	private static Map toMap(JSONObject json) {
		Map map = new HashMap();
		if (json != null) {
			Iterator keys = json.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				map.put(key, json.optString(key));
			}
		}
		return map;
	}

	/** One request on one channel, answered on its own thread in the order its frames came. */
	private class RelayRequest implements PacketHandler, Runnable {
		/**
		 * Frames are added on the connection's thread and taken on the request's own thread; take
		 * blocks until the next frame arrives.
		 */
		private final BlockingQueue<Packet> frames = new LinkedBlockingQueue<Packet>();
		private PacketConnection link;

		@Override
		public void handlePacket(Packet packet, PacketConnection conn) {
			// A cancel marks the channel id in sharedData for the running stream and detaches this
			// handler; with no request started yet there is nothing to queue.
			if (packet.getAction() == 9) {
				MydroidApp.sharedData.put(packet.getId(), true);
				conn.removeHandler(packet.getId());
				if (link == null) {
					return;
				}
			}
			frames.add(packet);
			// Only the first frame starts the worker, because link is set here; later frames just
			// wait in the queue.
			if (link == null) {
				link = conn;
				new Thread(this, "Relay Request " + packet.getId()).start();
			}
		}

		@Override
		public void run() {
			try {
				Packet head = frames.take();
				JSONObject json = PacketJsonParser.parseJson(head);
				String uri = json.getString("uri");
				Map headers = toMap(json.optJSONObject("headers"));
				Map params = toMap(json.optJSONObject("params"));
				// The channel id and the relay's socket id from the head frame are passed to every
				// handler call so replies go back to the same stream.
				int port = head.getId();
				int socket = head.getType();
				RequestHandler handler = createRegistry().getHandler(uri);
				// Any method other than POST, a missing one included, is answered as a GET from
				// the head frame alone.
				if (!"POST".equals(json.optString("method"))) {
					handler.get(link, port, socket, headers, uri, params);
					return;
				}
				handler.prepareUpload(link, port, socket, headers, uri, params);
				// Starting from the head makes a head with action 2 skip the loop and go straight
				// to post. With head 1 and frames 0, 0, 2, writeChunk runs three times and the
				// last call gets action 2.
				Packet body = head;
				while (body.getAction() == 0 || body.getAction() == 1) {
					body = frames.take();
					handler.writeChunk(link, port, socket, body.getData(), body.getAction());
				}
				// A stream ended by action 9 has had its final writeChunk call but gets no post.
				if (body.getAction() == 2) {
					handler.post(link, port, socket);
				}
			} catch (Exception e) {
				// Errors end only this request's thread; the link and other channels keep running.
				e.printStackTrace();
			}
		}
	}
}
