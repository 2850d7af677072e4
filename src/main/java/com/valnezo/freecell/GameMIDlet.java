/*
 * Runs the app's lifecycle and saved-game storage. The constructor builds the splash canvas, and
 * `startApp` shows it, so the splash appears on the first start and again on every resume.
 * `showScreen` and `showAlert` are the screen switches the menus call. Pausing or destroying the
 * app saves the game through `saveGame`. Saving, loading and the saved-game check all use one
 * record store, named by `storeName`, which holds the game's `save()` bytes in a single record.
 */
package com.valnezo.freecell;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameMIDlet extends MIDlet {

	private Display display = null;
	private String storeName = "freecell0";
	
	public FreecellCanvas game;
	public SplashCanvas splashScreen;
	public GameCanvas gameCanvas;
	
	private Displayable currentScreen = null;

	/** Creates a new instance of GameMIDlet */
	public GameMIDlet() {
		splashScreen = new SplashCanvas(this);
	}
	
	protected void startApp() throws MIDletStateChangeException {
	    // Sets device light number 0 to level 100 on every start or resume.
	    DeviceControl.setLights(0,100);
		
		// init display
		if (display == null) {
			display = Display.getDisplay(this);
		}
		showScreen(splashScreen);
	}
	
	protected void pauseApp() {
		saveGame();
	}
	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		saveGame();
	}
	
	public void showScreen(Displayable scr) {
		currentScreen = scr;
		display.setCurrent(scr);
	}

	public void showAlert(Alert alert, Displayable scr) {
		// The remembered screen is the one shown after the alert, not the alert itself.
		currentScreen = scr;
		display.setCurrent(alert, scr);
	}
	
	public void saveGame() {
		byte[] saveData;
		RecordStore r;
		// Before a game object exists there is nothing to serialize, so no store is opened.
		if (game == null) return;
		saveData = null;
		// Any failure, including one thrown by `game.save()`, is caught below and ignored, so the
		// caller is never told that saving failed.
		try {
			saveData = game.save();
			r = RecordStore.openRecordStore(storeName, true);
			// The first save adds a record. Later saves overwrite ID `getNextRecordID() - 1`, the
			// most recently added record: after one add that record has ID 1 and the next ID is 2,
			// so record 1 is replaced.
			if (r.getNumRecords() < 1) {
				r.addRecord(saveData, 0, saveData.length);
			} else {
				r.setRecord(r.getNextRecordID() - 1, saveData, 0, saveData.length);
			}
			r.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	public boolean loadGame() {
		RecordStore r;
		byte data[];
		try {
			// Passing `false` stops a missing store from being created; its exception becomes a
			// `false` result.
			r = RecordStore.openRecordStore(storeName, false);
			data = r.getRecord(r.getNextRecordID() -1);
			// Needs `game` to be set already; a null `game` throws here and is also reported as
			// `false`.
			game.load(data);
			r.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean hasSavedGame() {
		RecordStore r;
		boolean has = false;
		int i = 0;
		try {
			r = RecordStore.openRecordStore(storeName, false);
			i = r.getNumRecords();
			r.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			return has;
		} catch (RecordStoreException e) {
			return has;
		}
		// Reports a saved game only when the store exists and holds at least one record.
		if (i < 1) has = false; else has = true;
		return has;
	}
}
