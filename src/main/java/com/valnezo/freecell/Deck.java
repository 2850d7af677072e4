package com.valnezo.freecell;

import java.util.Random;

/**
 * The 52 card keys 0..51, shuffled and dealt once each.
 */
class Deck {

	/** Card keys in dealing order **/
	private int[] cards = new int[52];
	
	/** Next card to deal **/
	private int next;
	
	public Deck() {
		for (int i = 0; i < 52; i++) {
			cards[i] = i;
		}
	}

	/**
	 * Shuffle all cards and start dealing from the first
	 */
	public void shuffle() {
		Random random = new Random();
		int j, card;
		for (int i = 51; i > 0; i--) {
			j = random.nextInt(i + 1);
			card = cards[i];
			cards[i] = cards[j];
			cards[j] = card;
		}
		next = 0;
	}

	/**
	 * Next card of the deck
	 */
	public int nextCard() {
		return cards[next++];
	}
}
