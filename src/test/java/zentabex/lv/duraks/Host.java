package zentabex.lv.duraks;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part, which Robolectric leaves to the tests and the start: runs the main looper in real
 * time, hands each started service intent to one GameSocket, and broadcasts the network's state.
 * It also holds a ServerSocket on 127.0.0.1 that stands for the game server.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final ServerSocket server;
	ServiceController<GameSocket> socket;

	Host() throws Exception {
		GameSocket.receiverRegistered = false;
		GameSocket.DC_TIMES = 0;
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10);
	}

	/** Runs the main looper and the started services for a short step. */
	void step() throws InterruptedException {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (socket == null)
				socket = Robolectric.buildService(GameSocket.class).create();
			socket.withIntent(i).startCommand(0, 0);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Thread.sleep(10);
	}

	/** Steps until what gives a value, for at most 5 s. */
	<T> T await(Callable<T> what) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; step()) {
			T value = what.call();
			if (value != null)
				return value;
		}
		fail("timed out");
		return null;
	}

	Intent intent(String action) {
		return new Intent(app, GameSocket.class).setAction(action);
	}

	void network(boolean up) {
		if (!up)
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
					.setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The next connection that the client opens. */
	Peer accept() throws Exception {
		return await(() -> {
			try {
				return new Peer(server.accept());
			} catch (SocketTimeoutException e) {
				return null;
			}
		});
	}

	void close() throws Exception {
		if (socket != null)
			socket.withIntent(intent(GameSocket.ACTION_STOP)).startCommand(0, 0);
		server.close();
	}

	/** The names of slots 1 to 6, "-" for a hidden one. */
	static String seats(View row) {
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.name1, R.id.name2, R.id.name3, R.id.name4, R.id.name5, R.id.name6 }) {
			TextView name = (TextView) row.findViewById(id);
			s.append(name.getVisibility() == View.VISIBLE ? name.getText() : "-").append(' ');
		}
		return s.toString().trim();
	}

	/** The server's end of one connection. */
	static final class Peer {
		final Socket socket;
		final Reader in;

		Peer(Socket socket) throws Exception {
			this.socket = socket;
			socket.setSoTimeout(5000);
			in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
		}

		/** The next message, or null once the client has closed. */
		JSONObject next() throws Exception {
			StringBuilder s = new StringBuilder();
			for (int c; (c = in.read()) != 1; s.append((char) c))
				if (c < 0)
					return null;
			return new JSONObject(s.toString());
		}

		/** The "d" of the next message whose "m" is method. */
		JSONObject next(String method) throws Exception {
			JSONObject m;
			while (!(m = next()).getString("m").equals(method))
				;
			return m.getJSONObject("d");
		}

		void send(String text) throws Exception {
			socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
