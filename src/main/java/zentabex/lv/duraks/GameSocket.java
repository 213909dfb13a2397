/*
 * An Android service that keeps one socket connection to a game server and is driven by intents.
 * The start action registers a connectivity receiver, and that receiver opens the connection
 * whenever the network reports as connected. connect creates a Socket whose listener authorizes
 * once connected. The listener also joins incoming bytes into JSON messages separated by character
 * code 1 and rebroadcasts them as SOCKET_DATA, and after a read or parse error it schedules a
 * reconnect with a growing delay. send writes each message on its own thread and restarts a
 * 25-second timer that sends "online". stop tears down the receiver, the timers and the
 * connection.
 */
package zentabex.lv.duraks;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import zentabex.utils.ClientSocketListener;
import zentabex.utils.Socket;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class GameSocket extends Service {
	private Handler mHandler = new Handler();
	private final String PREF_STARTED = "isStarted";
	private SharedPreferences mPrefs;
	/**
	 * tryingToConnect blocks overlapping connect calls. It is cleared by the connect and
	 * disconnect callbacks, or when creating the Socket throws.
	 */
	private boolean mStarted = false, tryingToConnect = false,
			receiveRunnableThread = false;
	/**
	 * Static, so it holds across service instances. start registers the receiver only while this
	 * is false, and stop unregisters it only while this is true.
	 */
	public static boolean receiverRegistered = false;
	private String host = "game-server.example";
	private int port = 2000;
	/**
	 * Holds bytes received but not yet parsed into a message. Its first packetBufferLength bytes
	 * are in use.
	 */
	private byte[] packetBuffer;
	/**
	 * Set by a forced reconnect so the connectivity receiver does not broadcast
	 * SOCKET_DISCONNECTED. authorize clears it again.
	 */
	private boolean mDontSendDC = false;
	// network
	private ConnectivityManager mConnMan;
	// Timer to help the reconnecting process
	private Timer mConnectTimer;
	private Timer mPingTimer;
	public static final String ACTION_KEEPALIVE = "Duraks.Server.KeepAlive";
	public static final String ACTION_RECONNECT = "Duraks.Server.Reconnect";
	public static final String ACTION_SEND = "Duraks.Server.SEND";
	public static final String ACTION_JOIN_GAME = "Duraks.Server.JoinGame";
	public static final String ACTION_START = "Duraks.Server.Start";
	public static final String ACTION_STOP = "Duraks.Server.Stop";
	public static final String ACTION_FORCE_RECONNECT = "Duraks.Server.ForceReconnect";
	/**
	 * packetBufferSize is the capacity of packetBuffer, packetBufferLength is the bytes in use,
	 * and needToRead is the bytes consumed by the last parse.
	 */
	private int packetBufferSize = 0, packetBufferLength = 0, needToRead = 0;
	/**
	 * Counts disconnects and errors since the last successful connect. The error path uses it to
	 * set the reconnect delay.
	 */
	public static int DC_TIMES = 0;
	private Socket mConnection;

	/**
	 * ACTION_STOP is not matched by name in onStartCommand. It reaches the final else branch,
	 * which stops the service.
	 */
	public static void actionStop(Context ctx) {
		Log.e("D", "ACTION_STOP");
		Intent i = new Intent(ctx, GameSocket.class);
		i.setAction(GameSocket.ACTION_STOP);
		ctx.startService(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		if (mPrefs == null)
			mPrefs = getSharedPreferences("DuraksService", MODE_PRIVATE);
		if (mConnMan == null)
			mConnMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returns the superclass's default start mode whatever the action.
		int re = super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			Log.e("D", "ACTION " + intent.getAction());
			if (intent.getAction().equals(ACTION_SEND)) {
				try {
					// "m" is the method name and "d" is JSON text. If the text fails to parse, the
					// exception is printed and nothing is sent.
					send(intent.getStringExtra("m"), new JSONObject(intent.getStringExtra("d")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals(ACTION_JOIN_GAME)) {
				try {
					JSONObject par = new JSONObject();
					// A missing gameId is sent as 0, and a password is added only when one is
					// given.
					par.put("id", intent.getLongExtra("gameId", 0));
					String password = intent.getStringExtra("password");
					if (password != null)
						par.put("password", password);
					send("join", par);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals(ACTION_START)) {
				Bundle b = intent.getExtras();
				if (b != null) {
					if (b.containsKey("chatHost"))
						host = b.getString("chatHost");
					if (b.containsKey("chatPort"))
						port = b.getInt("chatPort");
				}
				// start only registers the receiver; the connection itself is opened from the
				// receiver's onReceive.
				start();
			} else if (intent.getAction().equals(ACTION_RECONNECT))
				reconnectIfNecessary();
			else if (intent.getAction().equals(ACTION_FORCE_RECONNECT)) {
				// Drops the live connection without a disconnect broadcast, then reconnects one
				// second later through the handler. stop clears that pending call by removing the
				// handler's callbacks.
				mDontSendDC = true;
				if (mConnection != null) {
					mConnection.disconnect();
					mConnection = null;
				}
				mHandler.postDelayed(new Runnable() {
					public void run() {
						connect();
					}
				}, 1000);
			} else {
				// Every other action, including ACTION_STOP and ACTION_KEEPALIVE, ends here.
				Log.e("D", "stop intent");
				stop();
				stopSelf();
			}
		}
		return re;
	}

	private synchronized void start() {
		// Skipped when already started or when a receiver is registered, so calling start twice
		// does not register twice.
		if (!mStarted && !receiverRegistered) {
			receiverRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mConnectivityChanged, filter);
		}
	}

	/**
	 * On every connectivity change it drops the current connection, even if the network is still
	 * up, and connects again when the network is connected. SOCKET_DISCONNECTED is broadcast only
	 * when there is no network and mDontSendDC is false.
	 */
	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null
					&& activeNetwork.isConnected();
			Log.e("D connectivity",
					isConnected ? "isConnected" : " not connected ");
			if (!isConnected && !mDontSendDC) {
				Intent i = new Intent("zentabex.lv.duraks.SOCKET_DISCONNECTED");
				sendBroadcast(i);
			}

			if (mConnection != null) {
				mConnection.disconnect();
			}
			mConnection = null;
			if (isConnected)
				connect();
		}
	};

	private void stop() {
		if (mStarted) {
			Log.e("D", "stop");
			// The flag is cleared first, so an onData error arriving later finds mStarted false
			// and schedules no reconnect.
			setStarted(false);
			try {
				if (receiverRegistered) {
					receiverRegistered = false;
					unregisterReceiver(mConnectivityChanged);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			cancelReconnect();
			mHandler.removeCallbacksAndMessages(null);
			if (mConnectTimer != null) {
				mConnectTimer.cancel();
				mConnectTimer = null;
			}
			if (mPingTimer != null) {
				mPingTimer.cancel();
				mPingTimer = null;
			}
			if (mConnection != null) {
				mConnection.disconnect();
				mConnection = null;
			}
			Log.e("D", "stop");
		}
	}

	void setStarted(boolean started) {
		// commit writes the flag to preferences synchronously before the in-memory copy changes.
		mPrefs.edit().putBoolean(PREF_STARTED, started).commit();
		mStarted = started;
	}

	/**
	 * Creates a new Socket only when none exists or the existing one is not connected. Buffer
	 * state is reset first so that leftover partial bytes are not joined to data from the new
	 * connection.
	 */
	public synchronized void connect() {
		if (tryingToConnect) {
			Log.i("D", "Already Connecting");
			return;
		}
		try {
			if (!tryingToConnect
					&& (mConnection == null || !mConnection.isConnected())) {
				tryingToConnect = true;
				packetBuffer = null;
				packetBufferSize = 0;
				packetBufferLength = 0;
				needToRead = 0;

				mConnection = new Socket(host, port, new ClientSocketListener() {
					@Override
					public void onDisconnect(Socket client) {
						// This callback only counts the disconnect and broadcasts it; it does not
						// schedule a reconnect itself.
						GameSocket.DC_TIMES++;
						tryingToConnect = false;
						Intent i = new Intent("zentabex.lv.duraks.SOCKET_DISCONNECTED");
						sendBroadcast(i);
					}

					@Override
					public void onConnected(Socket client) {
						GameSocket.DC_TIMES = 0;
						tryingToConnect = false;
						try {
							authorize();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onData(Socket client, ByteBuffer data, int read) {
						byte[] buffer = null;
						boolean error = false;
						if (read < 1)
							error = true;
						if (!error) {
							buffer = new byte[read];
							// Reads from position 0 of data, copying exactly read bytes.
							data.rewind();
							data.get(buffer);
							// Grows the buffer to exactly the needed length and keeps the bytes
							// already held. For example, holding 4 bytes and reading 8 gives a
							// 12-byte buffer.
							if (packetBufferSize < packetBufferLength + read) {
								byte[] tmp = new byte[packetBufferLength + read];
								packetBufferSize = packetBufferLength + read;
								if (packetBufferLength > 0) {
									try {
										System.arraycopy(packetBuffer, 0, tmp, 0,
												packetBufferLength);
									} catch (Exception e) {
										e.printStackTrace();
										error = true;
									}
								}
								packetBuffer = tmp;
							}
						}
						// A read below 1, or a buffer that was never allocated, is handled as an
						// error.
						if (buffer == null || packetBuffer == null)
							error = true;

						if (!error) {
							System.arraycopy(buffer, 0, packetBuffer,
									packetBufferLength, read);
							packetBufferLength += read;
						}

						if (!error) {
							try {
								// messages are JSON objects separated by character code 1;
								// parsed ones are dropped from the front of the buffer
								needToRead = 0;
								// Decodes the whole buffer and splits it on character code 1.
								// Pieces of one character or less are skipped, and pieces that are
								// not valid JSON stay in the buffer.
								String[] commands = new String(packetBuffer, 0,
										packetBufferLength, "UTF-8")
										.split(String.valueOf(Character
												.toChars(1)));
								int commandsParsed = 0;
								for (String cmd : commands) {
									if (cmd.length() > 1) {
										try {
											JSONObject toUi = new JSONObject(cmd);
											Intent intent = new Intent("zentabex.lv.duraks.SOCKET_DATA");
											intent.putExtra("data", toUi.toString());
											sendBroadcast(intent);
											needToRead += cmd.getBytes("UTF-8").length;
											commandsParsed++;
										} catch (Exception e) {
										}
									}
								}
								// Adds one delimiter byte per parsed message. For example, the 12
								// bytes {"a":1}, then code 1, then {"b" parse 7 bytes, so
								// needToRead becomes 8 and the remaining 4 bytes, {"b", move to
								// the front.
								needToRead += commandsParsed;
								packetBufferLength = packetBufferLength - needToRead;
								// If more bytes were counted than are held, needToRead is reduced
								// to the bytes held, so the copy moves zero bytes.
								if (packetBufferLength < 0) {
									needToRead += packetBufferLength;
									packetBufferLength = 0;
								}
								System.arraycopy(packetBuffer, needToRead, packetBuffer, 0,
										packetBufferLength);
							} catch (Exception e) {
								error = true;
								e.printStackTrace();
							}
						}
						if (error && mConnection != null) {
							GameSocket.DC_TIMES++;
							Log.e("D", "OnSocketData onDisconnect");
							packetBufferLength = 0;
							packetBuffer = null;
							packetBufferSize = 0;
							needToRead = 0;

							if (mConnection != null) {
								mConnection.disconnect();
								mConnection = null;
							}

							if (mConnectTimer != null) {
								mConnectTimer.cancel();
								mConnectTimer = null;
							}

							// The delay is DC_TIMES times 10 seconds, capped at 6, giving 10 s up
							// to 60 s. For example, the third error in a row waits 30 s.
							if (mStarted) {
								if (GameSocket.DC_TIMES > 6)
									GameSocket.DC_TIMES = 6;
								mConnectTimer = new Timer();
								mConnectTimer.schedule(new TimerTask() {
									public void run() {
										connect();
									}
								}, GameSocket.DC_TIMES * 10000);
							}
						}
					}
				});

				// The only place in the class where mStarted becomes true: after a Socket has been
				// created.
				setStarted(true);
			}
		} catch (Exception e) {
			// Clearing the flag here lets a later connect call try again.
			tryingToConnect = false;
			e.printStackTrace();
		}
	}

	/**
	 * Returns the SHA-1 of the UTF-8 bytes as 40 lowercase hex characters, or an empty string if
	 * SHA-1 is unavailable. Masking with 0xFF keeps negative bytes formatting as two digits.
	 */
	public String sha1(String s) throws UnsupportedEncodingException {
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.update(s.getBytes("UTF-8"));
			byte[] messageDigest = crypt.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(String.format("%02X", (0xFF & messageDigest[i])));
			sha1 = hexString.toString().toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sha1;
	}

	/**
	 * Reads the user from MainActivity.mMe. h hashes time, name, time, id and icon joined in that
	 * order, and t carries the same seconds value. After queuing auth and online, it broadcasts
	 * SOCKET_CONNECTED and clears mDontSendDC.
	 */
	private void authorize() throws IOException, JSONException,
			NoSuchAlgorithmException {
		JSONObject par = new JSONObject();

		long time = System.currentTimeMillis() / 1000L;
		String name = MainActivity.mMe.name + " " + MainActivity.mMe.surname;
		String icon = MainActivity.mMe.imageIcon;
		long id = MainActivity.mMe.id;

		par.put("uid", "" + id);
		par.put("name", name);
		par.put("icon", icon);
		par.put("t", "" + time);
		par.put("h", sha1(time + name + time + id + icon));
		send("auth", par);
		Log.e("D", par.toString());
		send("online", new JSONObject());

		Intent i = new Intent("zentabex.lv.duraks.SOCKET_CONNECTED");
		sendBroadcast(i);

		mDontSendDC = false;
	}

	/**
	 * Each message is sent as a JSON object with keys m and d, followed by character code 1 and a
	 * newline. The write runs on a new thread, and an exception there is only printed.
	 */
	private void send(final String method, final JSONObject params)
			throws IOException, JSONException {
		Log.e("Write", method);
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject par = new JSONObject();
					par.put("m", method);
					par.put("d", params);

					String queue = par.toString()
							+ String.valueOf(Character.toChars(1)) + "\n";
					ByteBuffer b = ByteBuffer.allocate(queue.getBytes().length);
					b.order(ByteOrder.LITTLE_ENDIAN);
					b.put(queue.getBytes());
					b.flip();
					if (mConnection.isConnected()) {
						mConnection.write(b);
					}

					// Each send replaces the ping timer, so "online" goes out after 25 s without a
					// send. Because that ping is itself a send, the timer keeps repeating.
					synchronized (GameSocket.this) {
						if (mPingTimer != null) {
							mPingTimer.cancel();
						}
						mPingTimer = new Timer();
						mPingTimer.schedule(new TimerTask() {
							public void run() {
								try {
									send("online", new JSONObject());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 25000);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Reconnects only when the service is started and has no connection.
	 */
	private synchronized void reconnectIfNecessary() {
		if (mStarted && mConnection == null) {
			Log.i("D", "connect");
			connect();
		}
	}

	/**
	 * Cancels any alarm holding a PendingIntent that matches this service, the ACTION_RECONNECT
	 * action and request code 0.
	 */
	public void cancelReconnect() {
		Intent i = new Intent();
		i.setClass(this, GameSocket.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}
}
