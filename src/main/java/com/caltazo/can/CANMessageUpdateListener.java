/*
 * Receives each decoded CANCommand; CANMessageAgent passes its listener to the SocketReader.
 */
package com.caltazo.can;

public interface CANMessageUpdateListener {
	public void onUpdate(CANCommand cmd);
}
