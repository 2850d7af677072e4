package com.valnezo.freecell;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertTrue;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, each start with an empty record store, and
 * hands it keys and list selections the way the host does.
 */
class Host {

	static GameMIDlet start() {
		Headless.main(new String[] { "--appclassloader", "system", GameMIDlet.class.getName() });
		// the host destroyed the MIDlet of the start before, which saved its game into this store
		MIDletBridge.getRecordStoreManager().deleteStores();
		return midlet();
	}

	/** Starts the MIDlet anew in the same host: the old one is destroyed, the record store stays */
	static GameMIDlet restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return midlet();
	}

	static GameMIDlet midlet() {
		return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** A key on each half of the splash: the main menu */
	static GameStore skipSplash() {
		press(Canvas.KEY_NUM0);
		press(Canvas.KEY_NUM0);
		return (GameStore) current();
	}

	/** A soft key in the game: its timer shows the menu */
	static GameStore leaveGame() {
		press(-6);
		waitFor(() -> current() instanceof GameStore);
		return (GameStore) current();
	}

	/** A new start, then New game from the menu */
	static FreecellCanvas newGame() {
		start();
		skipSplash();
		select(0);
		return midlet().game;
	}

	static void press(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		settle();
	}

	/** Selects a list entry as the host does, through its command listener */
	static void select(int entry) {
		List list = (List) current();
		list.setSelectedIndex(entry, true);
		display().commandAction(List.SELECT_COMMAND, list);
		settle();
	}

	/** Waits until the events queued so far, and the paints they asked for, are done */
	static void settle() {
		// each round lets the events that the one before queued run
		for (int round = 0; round < 3; round++) {
			CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
			try {
				assertTrue(done.await(5, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			display().serviceRepaints();
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		settle();
	}

	/** The colour of a pixel of the emulator's screen */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** A game in play in the form that FreecellCanvas.save writes: piles 0 to 15, then the rest */
	static byte[] position(int[]... piles) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 16; i++) {
			int[] pile = i < piles.length ? piles[i] : new int[0];
			out.writeInt(pile.length);
			for (int card : pile) {
				out.writeInt(card);
			}
		}
		out.writeInt(0);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeBoolean(true);
		out.writeBoolean(false);
		out.writeInt(100);
		out.writeBoolean(true);
		return bytes.toByteArray();
	}

	/** Loads a position into the game on screen and puts the cursor on it, as Continue does */
	static void play(FreecellCanvas game, int[]... piles) throws IOException {
		game.load(position(piles));
		game.resetSelection();
		settle();
	}
}
