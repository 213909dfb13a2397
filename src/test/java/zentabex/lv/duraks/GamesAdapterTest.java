/*
 * Checks GamesAdapter's rows under Robolectric. Each row comes from an adapter holding one game.
 * Its six name slots are read through Host.seats, and each flag icon is compared by the drawable
 * resource it was made from.
 */
package zentabex.lv.duraks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GamesAdapterTest {
	private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

	private static Game game(int count, boolean flags, String... names) {
		ArrayList<GameMember> members = new ArrayList<GameMember>();
		for (String name : names)
			members.add(new GameMember(name, ""));
		// The one flags value sets vip, w52, priv and pass together, so a single boolean switches
		// all four icons. The skin is always 0.
		return new Game(1, flags, count, flags, flags, 0, flags, members);
	}

	private static View row(View convert, Game game, FrameLayout parent) {
		return new GamesAdapter(parent.getContext(), new ArrayList<Game>(Arrays.asList(game)))
				.getView(0, convert, parent);
	}

	/**
	 * Compares resource ids rather than bitmaps, so the on and off icons can be told apart.
	 */
	private static int flag(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rowShowsMembersSeatsAndFlags() {
		View on = row(null, game(4, true, "Anna", "Juris"), parent);
		// With count 4 and two members, slots 3 and 4 show "?" for open seats, and slots 5 and 6
		// are hidden.
		assertEquals("Anna Juris ? ? - -", Host.seats(on));
		View off = row(null, game(4, false), parent);
		for (int id : new int[] { R.id.large, R.id.pass, R.id.vip, R.id.priv })
			assertNotEquals(flag(on, id), flag(off, id));
	}

	@Test
	public void recycledRowDropsEarlierSeats() {
		View row = row(null, game(6, true, "A", "B", "C", "D", "E", "F"), parent);
		assertEquals("A B C D E F", Host.seats(row));
		// Passing the old row as convert must return that same view. Its six filled slots are then
		// reset to the two-seat layout.
		assertEquals(row, row(row, game(2, false, "Zane"), parent));
		assertEquals("Zane ? - - - -", Host.seats(row));
	}
}
