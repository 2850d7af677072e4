/*
 * Returns UI text by a numeric index, chosen by the device locale. `getString` reads the
 * `microedition.locale` property on every call and looks for an exact match in `languages`. The
 * position of that match picks the row of `strings` to use. With no match, row 0 is used. Because
 * only "en" is listed, every lookup returns the English text whatever the locale.
 */
package com.valnezo.freecell;

public class Texts {

	/**
	 * Entries here must line up by position with the rows of `strings`. Matching is exact string
	 * equality, so a locale such as "en-US" does not match "en" and falls back to row 0.
	 */
	private static final String[] languages = { "en" };

	/**
	 * Each column is addressed by the number in its trailing comment. Callers pass these raw
	 * numbers, such as 5 for Back and 16–19 for the sound levels. Inserting or reordering entries
	 * shifts the text every caller gets, and any added row must keep the same indices.
	 */
	private static final String[][] strings = {
			{ // en: English
				"New game",								// 0  STR_NEW_GAME
				"Options",								// 1  STR_OPTIONS
				"Instructions",							// 2  STR_INSTRUCTIONS
				"About",								// 3  STR_ABOUT
				"Continue",								// 4  STR_CONTINUE
				"Back",									// 5  STR_BACK
				"More",									// 6  STR_MORE
				"Exit",									// 7  STR_EXIT
				"Level",								// 8  STR_LEVEL
				"Sounds",								// 9  STR_SOUNDS
				"Shakes",								// 10  STR_SHAKES
				
				"Freecell",								// 11 STR_FREECELL
				"Beginner",								// 12 STR_BEGINNER
				"Intermediate",							// 13 STR_INTERMEDIATE
				"Expert",								// 14 STR_EXPERT
				"On",									// 15 STR_ON
				"Off",									// 16 STR_OFF
				"Quiet",								// 17 STR_QUIET
				"Medium",								// 18 STR_MEDIUM
				"Loud",									// 19 STR_LOUD
				
				"Choose side",							// 20 STR_CHOOSE_SIDE
				"Move first",							// 21 STR_MOVE_FIRST
				"Move second",							// 22 STR_MOVE_SECOND
				"Presents",								// 23 STR_PRESENTS
				"Trial Version",						// 24 STR_TRIAL_VERSION
				"You have won!",						// 25 STR_YOU_HAVE_WON
				"You have lost!",						// 26 STR_YOU_HAVE_LOST
				"Game is drawn",						// 27 STR_GAME_IS_DRAWN
				"OBJECTIVE\nThe object of FreeCell is to move all the cards to the home cells, using the free cells as placeholders.\nTABLEAU" 
					+ "The game area consists of four home cells (upper right), four free cells (upper left), and a deck of cards, "
					+ "which is dealt face up in eight columns at the beginning of the game.\nRULES\n- When moving cards to home cells, "
					+ "cards must be moved in order from lowest (ace) to highest (king), same suit.\n- A card from the bottom of a column "
					+ "can move to a free cell, the bottom of another column, or a home cell.\n- A card from a free cell can move to the "
					+ "bottom of a column, or to a home cell.\n- You can move several cards from one column to another column as long as "
					+ "number of the cards is no more than the number of empty free cells plus and the cards are stacked in order from low "
					+ "to high, alternating suit colors.\n- When you make four stacks of cards on the home cells, one for each suit, "
					+ "stacked in order of rank, from lowest (ace) to highest (king), you win the game.\nMOVING CARDS\nPress down "
					+ "the 5-way navigator (or key 5) to pick up the cards you desire to move. Then use 5-way navigator (or keys 2, 4, "
					+ "6, and 8) to drag the cards to desired location. Finally, press down 5-way navigator (or key 5) again to drop the "
					+ "cards.\nSTRATEGIES\nBefore you make your first move, look for trouble spots such as aces hidden at the tops "
					+ "of columns or low-numbered cards stacked behind higher-numbered cards.\nTry to keep your free cells "
					+ "unoccupied as much as possible. Empty columns are also valuable.\n"
					+ "MORE INFO\nTo get support, find more games from Sample Games or make purchase, go to www.samplegames.example.", // 28 STR_INSTRUCTIONS_TEXT
				"Freecell\nVersion 1.0\n(c) Sample Games 2004.\n\nsamplegames.example", // 29 STR_ABOUT_TEXT
				
				"Draw", // 30 STR_DRAW
				"Draw one card", // 31 STR_DRAW_ONE_CARD
				"Draw three cards", // 32 STR_DRAW_THREE_CARDS
				
				"This demo version", // 33 STR_THIS_DEMO_VERSION
				"is expired", // 34 STR_IS_EXPIRED
				"Highest scores" // 35 STR_HIGHEST_SCORES
			}
	};

	/**
	 * Get String 
	 * @param index : int of string
	 */
	public static String getString(int index) {
		int i;
		String locale;
		// The property can be absent. It is replaced with an empty string so the `equals` call
		// below cannot throw.
		locale = System.getProperty("microedition.locale");
		if (locale == null) {
			locale = "";
		}
		i = -1;
		// Linear scan; the first matching language wins.
		for (int j = 0; j < languages.length; j++) {
			if (locale.equals(languages[j])) {
				i = j;
				break;
			}
		}
		// An index outside the row throws `ArrayIndexOutOfBoundsException`, whichever row is used.
		if (i == -1) return strings[0][index]; else return strings[i][index];
	}
	
}
