package zentabex.lv.duraks;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsLobbyAndJoins() throws Exception {
		Host host = new Host();
		Intent launch = new Intent(host.app, MainActivity.class).putExtra("chatHost", "127.0.0.1")
				.putExtra("chatPort", host.server.getLocalPort()).putExtra("uid", 5L)
				.putExtra("name", "Ilze").putExtra("surname", "Ozola").putExtra("icon", "");
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
		host.step();
		host.network(true);
		Host.Peer peer = host.accept();
		JSONObject auth = peer.next("auth");
		assertEquals("5", auth.getString("uid"));
		assertEquals("Ilze Ozola", auth.getString("name"));

		peer.send("{\"m\":\"games\",\"d\":[{\"id\":10,\"count\":2,\"members\":[{\"name\":\"Ilze\",\"icon\":\"\"}]},"
				+ "{\"id\":11,\"count\":2,\"members\":[{\"name\":\"Anna\",\"icon\":\"\"},{\"name\":\"Juris\",\"icon\":\"\"}]}]}\u0001");
		ListView list = (ListView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
		ListView lobby = host.await(() -> list.getChildCount() == 2 ? list : null);
		assertEquals("Ilze ? - - - -", Host.seats(lobby.getChildAt(0)));
		assertEquals("Anna Juris - - - -", Host.seats(lobby.getChildAt(1)));

		lobby.performItemClick(lobby.getChildAt(1), 1, 1);
		host.step();
		assertEquals(11, peer.next("join").getLong("id"));
		activity.destroy();
		host.close();
	}
}
