package com.valnezo.gameapi;

import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames, one of which is drawn at a position. MIDP 2.0's Sprite does the work.
 */
public class Sprite extends javax.microedition.lcdui.game.Sprite {

	public Sprite(Image image, int frameWidth, int frameHeight) {
		super(image, frameWidth, frameHeight);
	}
}
