package com.valnezo.freecell;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Main menu. Makes the game screen, loads the saved game and offers Continue while a game is in
 * play.
 */
public class GameStore extends List implements CommandListener {

	private GameMIDlet midlet = null;
	private FreecellCanvas game = null;
	
	/** Commands **/
	private Command backCommand = new Command(Texts.getString(5), Command.BACK, 2);
	
	/** Position of the first entry in the order of commandAction: 1 when Continue is left out **/
	private int firstEntry;
	
	/** 
	 * Creates a new instance of GameStore 
	 */
	public GameStore(GameMIDlet m) {
		super(Texts.getString(11), Choice.IMPLICIT);
		midlet = m;
		game = new FreecellCanvas(midlet, this);
		if (midlet.hasSavedGame()) {
			midlet.loadGame();
		}
		this.setCommandListener(this);
		update();
	}

	/**
	 * Fill the entries
	 */
	public void update() {
		this.deleteAll();
		firstEntry = 1;
		if (game.playing) {
			firstEntry = 0;
			this.append(Texts.getString(4), null);
		}
		this.append(Texts.getString(0), null);
		this.append(Texts.getString(1), null);
		this.append(Texts.getString(2), null);
		this.append(Texts.getString(3), null);
		this.append(Texts.getString(7), null);
	}

	/**
	 * Screen with a title, a text and a Back command to this menu
	 */
	private void showText(int title, int text) {
		Form form = new Form(Texts.getString(title));
		form.append(Texts.getString(text));
		form.addCommand(backCommand);
		form.setCommandListener(this);
		midlet.showScreen(form);
	}
	
	/**
	 * Command Listener
	 */
	public void commandAction(Command c, Displayable d) {
		// handle command
		if (c == backCommand) {
			midlet.showScreen(this);
			return;
		}
		switch (firstEntry + this.getSelectedIndex()) {
			case 0: game.resetSelection(); midlet.showScreen(game); break;
			case 1: game.startGame(); midlet.showScreen(game); break;
			case 2: midlet.showScreen(new OptionsMenu(Texts.getString(1), Choice.IMPLICIT, midlet, this)); break;
			case 3: showText(2, 28); break;
			case 4: showText(3, 29); break;
			case 5: midlet.saveGame(); midlet.notifyDestroyed(); break;
		}
	}
}
