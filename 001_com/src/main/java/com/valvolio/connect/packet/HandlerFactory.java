/*
 * Creates the handler the dispatcher binds to a new packet id.
 */
package com.valvolio.connect.packet;

public interface HandlerFactory {
	public PacketHandler createHandler(Packet p);
}
