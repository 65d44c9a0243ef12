/*
 * Receives Discoverer results on its thread: each reply string, and the end of a still-active
 * round.
 */
package com.calderio.android;

public interface DiscoverListener {
	public void onDiscoverTimeout();

	public void onDiscoverDevices(String devicesString);

}
