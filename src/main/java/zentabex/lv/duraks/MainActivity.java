/*
 * Shows the lobby as a list and joins a game when its row is tapped. Each lobby message the socket
 * broadcasts replaces the list of games. The player is stored in the static mMe before the service
 * starts, and the service's authorisation reads it. mMe and mImageLoader are static fields, so
 * other code reads them without a reference to the activity.
 */
package zentabex.lv.duraks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: takes the player from the launch extras (uid, name, surname, icon), which stand in
 * for the sign-in service, starts GameSocket with the extras chatHost and chatPort, and shows the
 * lobby that the server sends. Tapping a game joins it.
 */
public class MainActivity extends Activity {
	/**
	 * Filled from the launch extras in onCreate, where a missing uid becomes 0.
	 */
	public static User mMe;
	public static ImageLoader mImageLoader;
	/**
	 * The adapter and the click handler both use this one list, so a tapped position indexes
	 * straight into it.
	 */
	private final ArrayList<Game> mGames = new ArrayList<Game>();
	private GamesAdapter mAdapter;

	private BroadcastReceiver mSocketData = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// optString gives "" when there is no "m", so messages of any other kind are
				// ignored. Bad JSON, or a "games" message without a "d" array, is printed and
				// dropped.
				JSONObject data = new JSONObject(intent.getStringExtra("data"));
				if ("games".equals(data.optString("m")))
					showGames(data.getJSONArray("d"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launch = getIntent();
		mMe = new User(launch.getLongExtra("uid", 0), launch.getStringExtra("name"),
				launch.getStringExtra("surname"), launch.getStringExtra("icon"));

		// The default sizeOf counts each entry as 1, so the cache keeps at most 20 bitmaps,
		// whatever their size.
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
		mImageLoader = new ImageLoader(Volley.newRequestQueue(this), new ImageLoader.ImageCache() {
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});

		mAdapter = new GamesAdapter(this, mGames);
		ListView list = new ListView(this);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent join = new Intent(MainActivity.this, GameSocket.class);
				join.setAction(GameSocket.ACTION_JOIN_GAME);
				join.putExtra("gameId", mGames.get(position).id);
				startService(join);
			}
		});
		setContentView(list);

		// Registered before the service starts, so broadcasts the service sends once it has
		// started reach this receiver.
		registerReceiver(mSocketData, new IntentFilter("zentabex.lv.duraks.SOCKET_DATA"));
		Intent start = new Intent(this, GameSocket.class);
		start.setAction(GameSocket.ACTION_START);
		// Copies every launch extra, so chatHost and chatPort reach the service along with uid,
		// name, surname and icon.
		start.putExtras(launch);
		startService(start);
	}

	/**
	 * Rebuilds the whole list on each message. A missing flag reads as false and a missing count
	 * or skin as 0. A missing members array gives an empty seat list, but a missing id throws.
	 * Example: {"id":10,"count":2} becomes Game(10, false, 2, false, false, 0, false, []).
	 */
	private void showGames(JSONArray games) throws JSONException {
		mGames.clear();
		for (int i = 0; i < games.length(); i++) {
			JSONObject g = games.getJSONObject(i);
			ArrayList<GameMember> members = new ArrayList<GameMember>();
			JSONArray m = g.optJSONArray("members");
			for (int j = 0; m != null && j < m.length(); j++)
				members.add(new GameMember(m.getJSONObject(j).optString("name"),
						m.getJSONObject(j).optString("icon")));
			mGames.add(new Game(g.getLong("id"), g.optBoolean("vip"), g.optInt("count"),
					g.optBoolean("w52"), g.optBoolean("priv"), g.optInt("skin"),
					g.optBoolean("pass"), members));
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(mSocketData);
		super.onDestroy();
	}
}
