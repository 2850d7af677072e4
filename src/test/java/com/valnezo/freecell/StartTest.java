/*
 * Checks the splash screen: its first half shows one colour, a key switches to the second half's
 * colour, and its timer then brings up the Freecell menu.
 */
package com.valnezo.freecell;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

	@Test
	public void splashShowsBothHalvesThenTheMenu() {
		GameMIDlet midlet = Host.start();
		Host.settle();
		assertTrue(Host.current() instanceof SplashCanvas);
		assertEquals(0x004000, Host.pixel(10, 10));
		Host.press(Canvas.KEY_NUM5);
		assertEquals(0x000040, Host.pixel(10, 10));
		// the timer moves on by itself after 3.5 s
		Host.waitFor(() -> Host.current() instanceof GameStore);
		assertEquals("Freecell", Host.current().getTitle());
		assertTrue(midlet.game != null);
	}
}
