/*
 * Checks that Card gives each card's text as a suit symbol and a value name, and that getImage
 * follows updateCard.
 */
package zentabex.lv.duraks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardTest {

	@Test
	public void textNamesSuitAndValue() {
		assertEquals("♣ 7", Card.getText(2, 7));
		assertEquals("♥ Dāma", Card.getText(0, 12));
	}

	@Test
	public void imageFollowsUpdate() {
		Card card = new Card(3, true, 10);
		assertEquals("card_10p", card.getImage());
		card.updateCard(1, false, 14);
		assertEquals("card_ak", card.getImage());
	}
}
