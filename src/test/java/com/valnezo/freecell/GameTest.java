package com.valnezo.freecell;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The card table, played with the keys. A card key is suit * 13 + position, position 12 is the
 * ace and positions 0 to 11 are the two to the king; suits 0 and 3 are one colour, 1 and 2 the
 * other.
 */
public class GameTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int[] NONE = {};

	static int[] cards(FreecellCanvas game, int pile) {
		int[] cards = new int[game.piles[pile].cardCount()];
		for (int i = 0; i < cards.length; i++) {
			cards[i] = game.piles[pile].getCard(i);
		}
		return cards;
	}

	static void keys(int... keys) {
		for (int key : keys) {
			Host.press(key);
		}
	}

	/** Waits for a drop and the moves after it to end */
	static void moved(FreecellCanvas game) {
		Host.waitFor(() -> !game.replaying && !game.animating && !game.dragging);
	}

	/** The card under the cursor */
	static void assertCursorOn(FreecellCanvas game, int pile, int index) {
		assertEquals(index, game.piles[pile].findCardAt(game.cursorX, game.cursorY));
	}

	/** A whole foundation of a suit, ace first */
	static int[] foundation(int suit, int count) {
		int[] cards = new int[count];
		cards[0] = suit * 13 + 12;
		for (int i = 1; i < count; i++) {
			cards[i] = suit * 13 + i - 1;
		}
		return cards;
	}

	@Test
	public void newGameDealsAllCardsIntoEightColumns() {
		FreecellCanvas game = Host.newGame();
		assertSame(game, Host.current());
		boolean[] dealt = new boolean[52];
		int[] sizes = { 7, 7, 7, 7, 6, 6, 6, 6 };
		for (int i = 0; i < 16; i++) {
			assertEquals(i < 8 ? sizes[i] : 0, game.piles[i].cardCount());
			for (int card : cards(game, i)) {
				assertFalse(dealt[card]);
				dealt[card] = true;
			}
		}
		assertFalse(java.util.Arrays.equals(new int[] { 0, 8, 16, 24, 32, 40, 48 }, cards(game, 0)));
		// the table is green with the first card of the first column drawn on it
		assertEquals(0x008000, Host.pixel(2, 200));
		assertEquals(0xFFFFFF, Host.pixel(15, 30));
		assertCursorOn(game, 0, 6);
	}

	@Test
	public void cursorMovesOverColumnsRunsAndTheTopRow() throws Exception {
		FreecellCanvas game = Host.newGame();
		// column 0: a seven, then the run K Q J 10
		Host.play(game, new int[] { 5, 11, 23, 9, 21 }, new int[] { 7 });
		assertCursorOn(game, 0, 4);
		// held, up climbs the run a card at a time
		keys(UP);
		Host.display().keyRepeated(UP);
		Host.settle();
		assertCursorOn(game, 0, 2);
		keys(RIGHT);
		assertCursorOn(game, 1, 0);
		keys(LEFT);
		assertCursorOn(game, 0, 1);
		keys(DOWN, DOWN);
		assertCursorOn(game, 0, 3);
		keys(UP, UP, UP);
		assertTrue(game.piles[12].containsPoint(game.cursorX, game.cursorY));
		keys(RIGHT, RIGHT, RIGHT, RIGHT);
		assertTrue(game.piles[8].containsPoint(game.cursorX, game.cursorY));
		keys(LEFT, LEFT, LEFT, LEFT, DOWN);
		assertCursorOn(game, 0, 1);
	}

	@Test
	public void runsLongerThanFreeCellsAllowAreNotPickedUp() throws Exception {
		FreecellCanvas game = Host.newGame();
		// a run of four with one empty free cell: the cursor lands on its last two cards
		Host.play(game, new int[] { 5, 11, 23, 9, 21 }, new int[] { 7 }, NONE, NONE, NONE, NONE, NONE, NONE,
				NONE, NONE, NONE, NONE, new int[] { 1 }, new int[] { 2 }, new int[] { 3 });
		keys(RIGHT, LEFT);
		assertCursorOn(game, 0, 3);
		keys(FIRE);
		assertTrue(game.dragging);
		assertArrayEquals(new int[] { 5, 11, 23 }, cards(game, 0));
		// dropped on its own pile the run is put back
		keys(FIRE);
		moved(game);
		assertArrayEquals(new int[] { 5, 11, 23, 9, 21 }, cards(game, 0));
	}

	@Test
	public void dropsOntoTheTableau() throws Exception {
		FreecellCanvas game = Host.newGame();
		// K black, Q red, J red, then J black and 10 red
		Host.play(game, new int[] { 11 }, new int[] { 23 }, new int[] { 22 }, new int[] { 9, 21 });
		// one rank lower of the other colour
		keys(RIGHT, FIRE, LEFT, FIRE);
		moved(game);
		assertArrayEquals(new int[] { 11, 23 }, cards(game, 0));
		assertArrayEquals(NONE, cards(game, 1));
		// the same colour is refused and slides back
		keys(RIGHT, RIGHT, FIRE, LEFT, LEFT, FIRE);
		Host.waitFor(() -> game.piles[2].cardCount() == 1);
		assertArrayEquals(new int[] { 11, 23 }, cards(game, 0));
		assertCursorOn(game, 2, 0);
		// a run of two
		keys(RIGHT, FIRE, LEFT, LEFT, LEFT, FIRE);
		moved(game);
		assertArrayEquals(new int[] { 11, 23, 9, 21 }, cards(game, 0));
		// the whole column onto an empty one
		keys(RIGHT, LEFT, FIRE, RIGHT, FIRE);
		moved(game);
		assertArrayEquals(NONE, cards(game, 0));
		assertArrayEquals(new int[] { 11, 23, 9, 21 }, cards(game, 1));
	}

	@Test
	public void dropsOntoFreeCellsAndFoundations() throws Exception {
		FreecellCanvas game = Host.newGame();
		// aces and threes of suit 0 and 2, the two of suit 0
		Host.play(game, new int[] { 5, 12 }, new int[] { 6, 0 }, new int[] { 7, 27 }, new int[] { 8, 1 });
		// an ace onto an empty foundation; the two follows by itself
		keys(FIRE, UP, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
		moved(game);
		assertArrayEquals(new int[] { 12, 0 }, cards(game, 8));
		assertArrayEquals(new int[] { 6 }, cards(game, 1));
		// the same suit one rank up
		keys(DOWN, LEFT, FIRE, UP, RIGHT, FIRE);
		moved(game);
		assertArrayEquals(new int[] { 12, 0, 1 }, cards(game, 8));
		// another suit is refused, and so is a three on an empty foundation
		keys(DOWN, LEFT, LEFT, FIRE, UP, RIGHT, RIGHT, FIRE);
		Host.waitFor(() -> game.piles[2].cardCount() == 2);
		keys(FIRE, UP, RIGHT, RIGHT, RIGHT, FIRE);
		Host.waitFor(() -> game.piles[2].cardCount() == 2);
		assertArrayEquals(new int[] { 12, 0, 1 }, cards(game, 8));
		assertArrayEquals(NONE, cards(game, 9));
		// one card into an empty free cell, then none on it
		keys(FIRE, UP, FIRE);
		moved(game);
		assertArrayEquals(new int[] { 27 }, cards(game, 14));
		keys(DOWN, FIRE, UP, FIRE);
		Host.waitFor(() -> game.piles[2].cardCount() == 1);
		assertArrayEquals(new int[] { 27 }, cards(game, 14));
		// a card slid back to a free cell leaves the cursor on that free cell
		keys(UP, FIRE, DOWN, FIRE);
		Host.waitFor(() -> game.piles[14].cardCount() == 1);
		assertTrue(game.piles[14].containsPoint(game.cursorX, game.cursorY));
	}

	@Test
	public void safeCardsGoToTheFoundationsByThemselves() throws Exception {
		FreecellCanvas game = Host.newGame();
		// two aces, a two in a free cell, a three that is not yet safe
		Host.play(game, new int[] { 5, 12 }, new int[] { 24 }, new int[] { 10 }, new int[] { 1 }, new int[] { 38 },
				NONE, NONE, NONE, NONE, NONE, NONE, NONE, new int[] { 0 });
		keys(RIGHT, RIGHT, FIRE, LEFT, FIRE);
		moved(game);
		assertArrayEquals(new int[] { 24, 10 }, cards(game, 1));
		assertArrayEquals(new int[] { 12, 0 }, cards(game, 8));
		assertArrayEquals(new int[] { 5 }, cards(game, 0));
		assertArrayEquals(NONE, cards(game, 12));
		assertArrayEquals(new int[] { 1 }, cards(game, 3));
		assertArrayEquals(new int[] { 38 }, cards(game, 9));
		// the ace that went up second is drawn whole on its foundation
		assertEquals(0xFFFFFF, Host.pixel(123, 13));
	}

	@Test
	public void fullFoundationsWinAndAnyKeyDealsAnew() throws Exception {
		FreecellCanvas game = Host.newGame();
		Host.play(game, new int[] { 10 }, new int[] { 11 }, NONE, NONE, NONE, NONE, NONE, NONE,
				foundation(0, 11), foundation(1, 13), foundation(2, 13), foundation(3, 13));
		keys(FIRE, UP, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
		moved(game);
		Host.waitFor(() -> !game.playing);
		assertEquals(13, game.piles[8].cardCount());
		Host.waitFor(() -> Host.pixel(88, 110) == 0xFFFFFF);
		keys(RIGHT);
		assertTrue(game.playing);
		assertEquals(7, game.piles[0].cardCount());
		assertEquals(0, game.piles[8].cardCount());
	}

	@Test
	public void softKeyGoesBackToTheMenuWithContinue() {
		FreecellCanvas game = Host.newGame();
		int[] column = cards(game, 0);
		GameStore menu = Host.leaveGame();
		assertEquals("Continue", menu.getString(0));
		Host.select(0);
		assertSame(game, Host.current());
		assertArrayEquals(column, cards(game, 0));
	}

	@Test
	public void trialExpiresAfterItsSaves() {
		FreecellCanvas game = Host.newGame();
		saveAndLeave(14);
		Host.select(0);
		assertTrue(expiryShown());
		int cursorX = game.cursorX;
		keys(RIGHT, FIRE);
		assertEquals(cursorX, game.cursorX);
		assertFalse(game.dragging);
		saveAndLeave(5);
		Host.select(1);
		assertTrue(expiryShown());
	}

	/** Saves as the host's pause does, then a soft key to the menu */
	static void saveAndLeave(int saves) {
		for (int i = 0; i < saves; i++) {
			MIDletBridge.getMIDletAccess().pauseApp();
		}
		Host.leaveGame();
	}

	/** Whether the expiry text is on the screen, in red over the middle of the table */
	static boolean expiryShown() {
		for (int y = 80; y < 125; y++) {
			for (int x = 40; x < 136; x++) {
				if (Host.pixel(x, y) == 0xFF0000) {
					return true;
				}
			}
		}
		return false;
	}
}
