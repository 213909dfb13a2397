/*
 * Pairs a card with a second card. The one-argument constructor leaves mShoot null.
 */
package zentabex.lv.duraks;

public class CardPair {
	public Card mGo;
	public Card mShoot;

	public CardPair(Card card) {
		mGo = card;	
	}

	public CardPair(Card card, Card shoot) {
		mGo = card;
		mShoot = shoot;
	}
}
