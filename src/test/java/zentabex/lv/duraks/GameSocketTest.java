package zentabex.lv.duraks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSocketTest {
	private Host host;
	private Host.Peer peer;
	private final BlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<Intent>();

	@Before
	public void connect() throws Exception {
		host = new Host();
		MainActivity.mMe = new User(7, "Jānis", "Bērziņš", "http://127.0.0.1:1/7.png");
		IntentFilter filter = new IntentFilter("zentabex.lv.duraks.SOCKET_CONNECTED");
		filter.addAction("zentabex.lv.duraks.SOCKET_DATA");
		filter.addAction("zentabex.lv.duraks.SOCKET_DISCONNECTED");
		host.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		host.app.startService(host.intent(GameSocket.ACTION_START).putExtra("chatHost", "127.0.0.1")
				.putExtra("chatPort", host.server.getLocalPort()));
		host.step();
		host.network(true);
		peer = host.accept();
	}

	@After
	public void stop() throws Exception {
		host.close();
	}

	private String awaitBroadcast(String action) throws Exception {
		Intent i = host.await(() -> broadcasts.poll());
		assertEquals(action, i.getAction());
		return i.getStringExtra("data");
	}

	private void command(Intent intent) throws Exception {
		host.app.startService(intent);
		host.step();
	}

	private void assertAuthorised(JSONObject auth) throws Exception {
		String t = auth.getString("t");
		byte[] h = MessageDigest.getInstance("SHA-1")
				.digest((t + "Jānis Bērziņš" + t + "7http://127.0.0.1:1/7.png").getBytes(StandardCharsets.UTF_8));
		assertEquals("7", auth.getString("uid"));
		assertEquals("Jānis Bērziņš", auth.getString("name"));
		assertEquals("http://127.0.0.1:1/7.png", auth.getString("icon"));
		assertEquals(String.format("%040x", new BigInteger(1, h)), auth.getString("h"));
	}

	@Test
	public void connectsAndAuthorises() throws Exception {
		JSONObject first = peer.next(), second = peer.next(); // sent from two threads, in either order
		JSONObject auth = first.getString("m").equals("auth") ? first : second;
		assertEquals("online", (auth == first ? second : first).getString("m"));
		assertAuthorised(auth.getJSONObject("d"));
		awaitBroadcast("zentabex.lv.duraks.SOCKET_CONNECTED");
	}

	@Test
	public void broadcastsEachMessage() throws Exception {
		awaitBroadcast("zentabex.lv.duraks.SOCKET_CONNECTED");
		peer.send("{\"m\":\"a\"}\u0001{\"m\":\"b\",\"d\":1}\u0001");
		assertEquals("a", new JSONObject(awaitBroadcast("zentabex.lv.duraks.SOCKET_DATA")).getString("m"));
		assertEquals(1, new JSONObject(awaitBroadcast("zentabex.lv.duraks.SOCKET_DATA")).getInt("d"));
	}

	@Test
	public void joinsAMessageSplitAcrossReads() throws Exception {
		awaitBroadcast("zentabex.lv.duraks.SOCKET_CONNECTED");
		byte[] message = "{\"m\":\"čau\"}\u0001".getBytes(StandardCharsets.UTF_8);
		peer.socket.getOutputStream().write(message, 0, 8); // ends inside "č"
		for (int i = 0; i < 20; i++)
			host.step();
		assertNull(broadcasts.poll());
		peer.socket.getOutputStream().write(message, 8, message.length - 8);
		assertEquals("čau", new JSONObject(awaitBroadcast("zentabex.lv.duraks.SOCKET_DATA")).getString("m"));
	}

	@Test
	public void keepsTheConnectionWhenASeparatorComesInTheNextRead() throws Exception {
		awaitBroadcast("zentabex.lv.duraks.SOCKET_CONNECTED");
		peer.send("{\"m\":\"a\"}");
		assertEquals("a", new JSONObject(awaitBroadcast("zentabex.lv.duraks.SOCKET_DATA")).getString("m"));
		peer.send("\u0001{\"m\":\"b\"}\u0001");
		assertEquals("b", new JSONObject(awaitBroadcast("zentabex.lv.duraks.SOCKET_DATA")).getString("m"));
	}

	@Test
	public void sendsACommand() throws Exception {
		command(host.intent(GameSocket.ACTION_SEND).putExtra("m", "chat").putExtra("d", "{\"text\":\"sveiki\"}"));
		assertEquals("sveiki", peer.next("chat").getString("text"));
	}

	@Test
	public void joinsAGame() throws Exception {
		command(host.intent(GameSocket.ACTION_JOIN_GAME).putExtra("gameId", 42L));
		assertEquals("{\"id\":42}", peer.next("join").toString());
		command(host.intent(GameSocket.ACTION_JOIN_GAME).putExtra("gameId", 43L).putExtra("password", "x"));
		assertEquals("x", peer.next("join").getString("password"));
	}

	@Test
	public void forcedReconnectAuthorisesAgain() throws Exception {
		assertAuthorised(peer.next("auth"));
		command(host.intent(GameSocket.ACTION_FORCE_RECONNECT));
		while (peer.next() != null)
			;
		assertAuthorised(host.accept().next("auth"));
	}

	@Test
	public void aDelayedConnectKeepsTheLiveConnection() throws Exception {
		assertAuthorised(peer.next("auth"));
		command(host.intent(GameSocket.ACTION_FORCE_RECONNECT)); // connects in 1 s
		host.network(true); // connects now
		Host.Peer live = host.accept();
		assertAuthorised(live.next("auth"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		command(host.intent(GameSocket.ACTION_SEND).putExtra("m", "chat").putExtra("d", "{}"));
		live.next("chat");
	}

	@Test
	public void reconnectsWhenServerCloses() throws Exception {
		awaitBroadcast("zentabex.lv.duraks.SOCKET_CONNECTED");
		GameSocket.DC_TIMES = -1; // the back-off is DC_TIMES * 10 s after this close counts it
		peer.socket.close();
		assertAuthorised(host.accept().next("auth"));
	}

	@Test
	public void networkLossDisconnects() throws Exception {
		awaitBroadcast("zentabex.lv.duraks.SOCKET_CONNECTED");
		host.network(false);
		awaitBroadcast("zentabex.lv.duraks.SOCKET_DISCONNECTED");
		while (peer.next() != null)
			;
	}

	@Test
	public void stopClosesAndStops() throws Exception {
		awaitBroadcast("zentabex.lv.duraks.SOCKET_CONNECTED");
		GameSocket.actionStop(host.app);
		host.step();
		while (peer.next() != null)
			;
		assertFalse(GameSocket.receiverRegistered);
		assertTrue(shadowOf(host.socket.get()).isStoppedBySelf());
	}

	@Test(expected = SocketTimeoutException.class)
	public void stopCancelsPendingReconnects() throws Exception {
		awaitBroadcast("zentabex.lv.duraks.SOCKET_CONNECTED");
		peer.socket.close(); // the client reconnects in 10 s
		host.await(() -> GameSocket.DC_TIMES == 1 ? true : null);
		command(host.intent(GameSocket.ACTION_FORCE_RECONNECT)); // and in 1 s
		GameSocket.actionStop(host.app);
		host.step();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		host.server.setSoTimeout(11000);
		host.server.accept();
	}
}
