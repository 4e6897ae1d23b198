/*
 * Splits written bytes into packets of at most bufferSize bytes and sends them through
 * PacketConnection.send. Every packet carries the given id and type with action 0, status 1 and
 * flags 1. close sends any buffered bytes, then an empty packet with action 2, the value the
 * dispatcher treats as the last packet of an id. Any write or flush after close throws.
 */
package com.valvolio.connect.packet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * @name PacketOutputStream
 * @description Provides mapping between Packets and Stream interfaces.
 */
public class PacketOutputStream extends OutputStream {
	private PacketConnection connection;
	private int id;
	private int type;
	private int bufferSize;
	private byte[] buffer;
	private int count;
	private boolean closed;

	public PacketOutputStream(PacketConnection pc, int packetId, int packetType, int bfrSize) {
		connection = pc;
		id = packetId;
		type = packetType;
		bufferSize = bfrSize;
		buffer = new byte[bufferSize];
		count = 0;
		closed = false;
	}

	private void flushBuffer() throws IOException {
		if (count > 0) {
			Packet packet = new Packet(id, type, count, 0, 1, 1);
			// setDataWithLength copies the buffer, so the buffer can be refilled as soon as the
			// packet is sent.
			packet.setDataWithLength(buffer, count);
			connection.send(packet);
			count = 0;
		}
	}

	@Override
	public void close() throws IOException {
		if (!closed) {
			flush();
			// action 2 marks the end of the stream
			Packet packet = new Packet(id, type, 0, 2, 1, 1);
			connection.send(packet);
			closed = true;
		}
	}

	@Override
	public void flush() throws IOException {
		if (closed) {
			throw new IOException("Stream is already closed");
		}
		if (count > 0) {
			flushBuffer();
		}
	}

	@Override
	public void write(int aByte) throws IOException {
		if (closed) {
			throw new IOException("Stream is already closed");
		}
		if (count < bufferSize) {
			buffer[count] = (byte) aByte;
			count++;
			if (count >= bufferSize) {
				flush();
			}
		} else {
			flush();
			write(aByte);
		}
	}

	@Override
	public void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException {
		if (closed) {
			throw new IOException("Stream is already closed");
		}
		if (count + length < bufferSize) {
			System.arraycopy(data, offset, buffer, count, length);
			count += length;
		} else {
			// Fills the buffer, sends it and writes the rest recursively. With bufferSize 4, count
			// 1 and length 6, three bytes fill the buffer and go out as one packet, and the other
			// three stay buffered.
			int rest = (count + length) - bufferSize;
			if (rest == 0) {
				System.arraycopy(data, offset, buffer, count, length);
				count = bufferSize;
				flush();
			} else {
				System.arraycopy(data, offset, buffer, count, length - rest);
				count = bufferSize;
				flush();
				write(data, (length - rest) + offset, rest);
			}
		}
	}
}
