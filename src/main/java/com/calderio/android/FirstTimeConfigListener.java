package com.calderio.android;

public interface FirstTimeConfigListener {

	/**
	 * Ways the Wi-Fi settings transmission can end without the device being found.
	 */
	enum FtcEvent {
		/**
		 * Neither event is sent when stopTransmitting() ends the transmission.
		 */
		FTC_ERROR, FTC_TIMEOUT
	}

	/**
	 * Called on the main thread. e is the cause for FTC_ERROR and null for FTC_TIMEOUT.
	 */
	void onFirstTimeConfigEvent(FtcEvent event, Exception e);
}
