/*
 * Holds one playing card's suit, rank and display state, and maps a suit and rank to a readable
 * label or an image name. Ranks run from 2 to 10 as numbers, and 11 to 14 for the named cards.
 */
package zentabex.lv.duraks;

public class Card {
	public int top;
	public int left;
	public boolean faceUp;
	/**
	 * Starts false for every new card. Only the caller sets it.
	 */
	public boolean needAnimate = false;
	public int suit;
	public int value;

	public Card(int cardSuit, boolean faceUp, int cardValue) {
		this.suit = cardSuit;
		this.faceUp = faceUp;
		this.value = cardValue;
	}

	public void updateCard(int cardSuit, boolean faceUp, int cardValue) {
		this.suit = cardSuit;
		this.faceUp = faceUp;
		this.value = cardValue;
	}

	/**
	 * Builds the suit symbol, a space, then the rank. For example, getText(3, 12) gives "♠ Dāma".
	 * A suit outside 0 to 3, or a rank above 14, adds nothing for that part.
	 */
	static public String getText(int suit, int value) {
		StringBuilder re = new StringBuilder();
		// suits: 0 hearts, 1 diamonds, 2 clubs, 3 spades
		switch (suit) {
		case 0:
			re.append("♥");
			break;
		case 1:
			re.append("♦");
			break;
		case 2:
			re.append("♣");
			break;
		case 3:
			re.append("♠");
			break;
		}

		re.append(" ");
		if (value < 11)
			re.append(value);
		else {
			switch (value) {
			case 11:
				re.append("Kalps");
				break;
			case 12:
				re.append("Dāma");
				break;
			case 13:
				re.append("Kungs");
				break;
			case 14:
				re.append("Dūzis");
				break;
			}
		}
		return re.toString();
	}

	/**
	 * Gives the rank code followed by the suit code. For example, rank 12 of suit 2 gives
	 * "card_qkr", and rank 10 of suit 0 gives "card_10e".
	 */
	public String getImage() {
		String re = "card_";
		if (value < 11)
			re += value;
		else {
			switch (value) {
			case 11:
				re += "j";
				break;
			case 12:
				re += "q";
				break;
			case 13:
				re += "k";
				break;
			case 14:
				re += "a";
				break;

			}
		}
		switch (suit) {
		case 0:
			re += "e";
			break;
		case 1:
			re += "k";
			break;
		case 2:
			re += "kr";
			break;
		case 3:
			re += "p";
			break;
		}
		return re;
	}
}
