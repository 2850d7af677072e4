/*
 * Tests of the main menu, driven through Host the way the emulator's host drives it: each test
 * starts the MIDlet with an empty record store, selects list entries and checks the screen that
 * follows. Tests that call Host.restart keep the record store, so they check what the destroyed
 * MIDlet saved and what the new one loads.
 */
package com.valnezo.freecell;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MenuTest {

	static String[] entries(List list) {
		String[] entries = new String[list.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = list.getString(i);
		}
		return entries;
	}

	/** Presses the soft key that holds the Back command of the screen shown */
	static void back() {
		// Finds the soft button that carries a BACK command and sends that command for the current
		// screen as the host would.
		for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
			Command command = ((SoftButton) button).getCommand();
			if (command != null && command.getCommandType() == Command.BACK) {
				Host.display().commandAction(command, Host.current());
				Host.settle();
				return;
			}
		}
		throw new AssertionError("no Back command");
	}

	@Test
	public void menuOpensItsScreensAndEachComesBack() {
		Host.start();
		GameStore menu = Host.skipSplash();
		// No game is in play yet, so Continue is left out and firstEntry is 1: entry 1 is Options,
		// 2 Instructions and 3 About.
		assertArrayEquals(new String[] { "New game", "Options", "Instructions", "About", "Exit" }, entries(menu));
		Host.select(1);
		assertTrue(Host.current() instanceof OptionsMenu);
		back();
		assertSame(menu, Host.current());
		Host.select(2);
		assertEquals(Texts.getString(28), ((StringItem) ((Form) Host.current()).get(0)).getText());
		back();
		assertSame(menu, Host.current());
		Host.select(3);
		assertEquals(Texts.getString(29), ((StringItem) ((Form) Host.current()).get(0)).getText());
		back();
		assertSame(menu, Host.current());
	}

	@Test
	public void soundsSetTheVolumeThatIsSavedWithTheGame() {
		FreecellCanvas game = Host.newGame();
		Host.leaveGame();
		// Continue now heads the list, so Options moves down to entry 2.
		Host.select(2);
		Host.select(0);
		assertArrayEquals(new String[] { "Off", "Quiet", "Medium", "Loud" }, entries((List) Host.current()));
		// Medium, the third choice, sets the volume to 50; an Alert follows and gives way to the
		// menu by itself.
		Host.select(2);
		assertEquals(50, game.getVolume());
		assertTrue(Host.current() instanceof Alert);
		Host.waitFor(() -> Host.current() instanceof GameStore);
		Host.select(2);
		Host.select(0);
		assertEquals(2, ((List) Host.current()).getSelectedIndex());
		GameMIDlet midlet = Host.restart();
		Host.skipSplash();
		assertEquals(50, midlet.game.getVolume());
	}

	@Test
	public void continueBringsBackTheGameSavedAtTheLastEnd() {
		FreecellCanvas game = Host.newGame();
		int[][] piles = new int[8][];
		for (int i = 0; i < 8; i++) {
			piles[i] = GameTest.cards(game, i);
		}
		// The restart destroys the old MIDlet, which saves its game, and the new GameStore finds
		// and loads that game.
		GameMIDlet midlet = Host.restart();
		GameStore menu = Host.skipSplash();
		assertEquals("Continue", menu.getString(0));
		Host.select(0);
		assertSame(midlet.game, Host.current());
		for (int i = 0; i < 8; i++) {
			assertArrayEquals(piles[i], GameTest.cards(midlet.game, i));
		}
	}

	@Test
	public void exitEndsTheMidletAndKeepsTheGame() {
		FreecellCanvas game = Host.newGame();
		int[] column = GameTest.cards(game, 0);
		Host.leaveGame();
		// With Continue first, entry 5 is Exit, which saves the game before notifyDestroyed.
		Host.select(5);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		GameMIDlet midlet = Host.restart();
		Host.skipSplash();
		assertArrayEquals(column, GameTest.cards(midlet.game, 0));
	}
}
