package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The lights
 * are a device that the emulator does not have, so setting them does nothing here.
 */
public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
