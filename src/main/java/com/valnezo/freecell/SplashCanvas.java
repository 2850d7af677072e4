package com.valnezo.freecell;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {

	private GameMIDlet midlet = null;
	private GameStore menu = null;
	
	private Timer timer = null;
	private Image splashImage;
	private int stage;
	
	public SplashCanvas(GameMIDlet m) {
		midlet = m;
		stage = 0;
		try {
			splashImage = Image.createImage("/splash.png");
		} catch (Exception e) {
		}
		
		startTimer();
	}
	
	protected void paint (Graphics g) {
		// The splash image holds two screens side by side, and each stage shifts it left by one
		// screen width. On a 128-pixel-wide screen, stage 1 draws it at x = -128.
		g.drawImage(splashImage, -stage * getWidth(), 0, Graphics.TOP | Graphics.LEFT);
	}
	
	protected void keyPressed(int keyCode) {
		// Once stage 2 is reached, the main menu has replaced this canvas, so key presses must
		// not advance again.
		if (stage < 2) {
			advanceStage(); 
		}
	}
	
	private void startTimer() {
		TimerTask advanceTask = new TimerTask() {
			public void run() {
				advanceStage();
			}
		};
		timer = new Timer();
		// The first advance comes after 3.5 seconds, and each later one 3.5 seconds after the
		// previous.
		timer.schedule(advanceTask, 3500, 3500);		
	}
	
	private synchronized void advanceStage() {
		stage++;
		// Stage 2 ends the splash: the timer is stopped and the image and canvas references are
		// dropped before the main menu is built.
		if (stage == 2) {
			timer.cancel();
			timer = null;
			splashImage = null;
			midlet.splashScreen = null;
			System.gc();
			menu = new GameStore(midlet);
			midlet.showScreen(menu);	
		} else {
			this.repaint();
		}
	}
	
}
