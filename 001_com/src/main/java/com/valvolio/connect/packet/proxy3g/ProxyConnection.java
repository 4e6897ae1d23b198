package com.valvolio.connect.packet.proxy3g;

import com.valvolio.connect.packet.HandlerFactory;
import com.valvolio.connect.packet.Packet;
import com.valvolio.connect.packet.PacketConnection;

import java.io.IOException;
import java.net.Socket;

/**
 * The relay link. Besides the request channels it carries the phone's events (CLOSE, INCOMING:...,
 * UNINS:...) to the browser: a text frame on channel 0 with action 2 and status 3.
 */
public class ProxyConnection extends PacketConnection {

	/** Set by the call state: 1 during a call, -1 when it has ended, which makes the link again. */
	public static int reconnectFlag = 0;

	public ProxyConnection(Socket socket, HandlerFactory factory) throws IOException {
		super(socket, factory);
	}

	public void send(String message) {
		sendMessage(message);
	}

	public void sendMessage(String message) {
		try {
			byte[] data = message.getBytes("UTF-8");
			Packet packet = new Packet(0, 0, data.length, 2, 3, 0);
			packet.setData(data);
			send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
