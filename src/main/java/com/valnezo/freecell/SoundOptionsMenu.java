/*
 * Shows a four-entry volume list. Its labels are strings 16–19, and they map in order to volumes
 * 0, 25, 50 and 100. Setup preselects the entry matching the game's current volume. Picking an
 * entry sets that volume and shows a one-second confirmation alert before the main menu. Back goes
 * straight to the main menu.
 */
package com.valnezo.freecell;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SoundOptionsMenu extends List implements CommandListener {

	private GameMIDlet midlet = null;
	private GameStore menu = null;
	
	/** Commands **/
	private Command backCommand = new Command(Texts.getString(5), Command.BACK, 2);
	
	/** Alert **/
	private Alert alert;
	
	/** 
	 * Creates a new instance of SoundOptionsMenu 
	 */
	public SoundOptionsMenu(String title, int listType, GameMIDlet m, GameStore g) {
		super(title, listType);
		menu = g;
		setup(m);
	}

	/**
	 * Setup
	 */
	private void setup(GameMIDlet m) {
		midlet = m;
		
		// commands
		this.addCommand(backCommand);
		this.setCommandListener(this);
		
		// strings
		this.append(Texts.getString(16), null);
		this.append(Texts.getString(17), null);
		this.append(Texts.getString(18), null);
		this.append(Texts.getString(19), null);
		
		// selection
		switch (midlet.game.getVolume()) {
			// A volume other than 0, 25, 50 or 100 matches no case and leaves the list's default
			// selection.
			case 0: this.setSelectedIndex(0, true); break;
			case 25: this.setSelectedIndex(1, true); break;
			case 50: this.setSelectedIndex(2, true); break;
			case 100: this.setSelectedIndex(3, true); break;
		}
	
	}
	
	/**
	 * Command Listener
	 */
	public void commandAction(Command c, Displayable d) {
		// handle command
		int index;
		if (c == backCommand) {
			midlet.showScreen(menu);
		} else {
			// Any command other than Back comes from choosing an entry, and `d` is this list. Its
			// selected index picks the volume.
			index = ((List) d).getSelectedIndex();
			switch (index) {
			case 0: midlet.game.setVolume(0); break;
			case 1: midlet.game.setVolume(25); break;
			case 2: midlet.game.setVolume(50); break;
			case 3: midlet.game.setVolume(100); break;
			}
			// Reuses the chosen entry's label as the alert text: index 2 gives string 18,
			// "Medium".
			alert = new Alert("",Texts.getString(16+index),null,AlertType.CONFIRMATION);
			// Timeout is in milliseconds.
			alert.setTimeout(1000);
			// After the one-second alert, the display returns to the main menu.
			midlet.showAlert(alert, menu);
		}
	}
}
