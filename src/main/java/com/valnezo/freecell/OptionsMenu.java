package com.valnezo.freecell;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Top-level options list with a Back command. Its only entry opens the sound options.
 */
public class OptionsMenu extends List implements CommandListener {

	private GameMIDlet midlet = null;
	private GameStore menu = null;
	
	/** Commands **/
	private Command backCommand = new Command(Texts.getString(5), Command.BACK, 2);
	
	/** 
	 * Creates a new instance of OptionsMenu 
	 */
	public OptionsMenu(String title, int listtype, GameMIDlet m, GameStore g) {
		super(title, listtype);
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
		this.append(Texts.getString(9), null);
	}
	
	/**
	 * Command Listener
	 */
	public void commandAction(Command c, Displayable d) {
		// handle command
		int index;
		if (c == backCommand) {
			// Back returns to the main menu, not to the previous screen.
			midlet.showScreen(menu);
		} else {
			// The index follows the append order in setup. Only entry 0 exists, so any other index
			// does nothing.
			index = ((List) d).getSelectedIndex();
			switch (index) {
				case 0: midlet.showScreen(new SoundOptionsMenu(Texts.getString(9), Choice.IMPLICIT, midlet, menu)); break;
			}
		}
	}
}
