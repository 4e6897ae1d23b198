/*
 * Callback that receives each dispatched packet together with its connection.
 */
package com.valvolio.connect.packet;

public interface PacketHandler {
	void handlePacket(Packet packet, PacketConnection connection);
}
