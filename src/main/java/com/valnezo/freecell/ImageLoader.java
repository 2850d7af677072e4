package com.valnezo.freecell;

import javax.microedition.lcdui.Image;

/**
 * Loads the card sheet: one 22x26 frame a card key, a row a suit (key / 13) and a column a
 * position (key % 13).
 */
class ImageLoader {

	public ImageLoader(GameMIDlet m) {
	}

	/**
	 * Card sheet image, or null if it cannot be read
	 */
	public Image getImage() {
		try {
			return Image.createImage("/cards.png");
		} catch (Exception e) {
			return null;
		}
	}
}
