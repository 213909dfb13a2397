package zentabex.lv.duraks;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its Android: launches MainActivity with the extras taken from
 * the system properties chatHost, chatPort, uid, name, surname and icon, delivers network-up, and
 * runs for "seconds", printing each row's player names whenever the lobby changes. Not a test:
 * run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Host host = new Host();
		Intent launch = new Intent(host.app, MainActivity.class)
				.putExtra("chatHost", System.getProperty("chatHost", "127.0.0.1"))
				.putExtra("chatPort", Integer.getInteger("chatPort", 2000))
				.putExtra("uid", Long.getLong("uid", 1))
				.putExtra("name", System.getProperty("name", "Player"))
				.putExtra("surname", System.getProperty("surname", "One"))
				.putExtra("icon", System.getProperty("icon", ""));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		host.step();
		host.network(true);
		String shown = "";
		for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20); System
				.currentTimeMillis() < end; host.step()) {
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < list.getChildCount(); i++)
				rows.append("row ").append(i + 1).append(": ").append(Host.seats(list.getChildAt(i))).append('\n');
			if (!rows.toString().equals(shown))
				System.out.print("lobby:\n" + (shown = rows.toString()));
		}
		host.close();
	}
}
