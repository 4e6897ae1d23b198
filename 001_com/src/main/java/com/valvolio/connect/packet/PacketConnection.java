/*
 * Runs a framed packet protocol over a TCP socket using two daemon threads started by the
 * constructor. The receiver reads each 7-byte header and its payload and appends the packet to a
 * queue capped at queueLimit. The dispatcher polls that queue, finds or creates a PacketHandler
 * for the packet id through the HandlerFactory, and calls it. send goes to writePacket, which
 * locks the output stream so frames from different threads do not interleave. close sets both stop
 * flags, clears the handlers and interrupts the threads.
 */
package com.valvolio.connect.packet;

import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.util.AndroidUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class PacketConnection {
	private ReceiverThread receiverThread;
	private DispatcherThread dispatcherThread;
	
	private Socket socket;
	private Map handlers;
	private InputStream inputStream;
	private DataOutputStream outputStream;
	private ConcurrentLinkedQueue packetQueue;
	private int queueLimit = 512;
	
	private final AtomicBoolean receiverStopped = new AtomicBoolean(false);
	private final AtomicBoolean dispatcherStopped = new AtomicBoolean(false);
	private final AtomicBoolean closed = new AtomicBoolean(false);
	
	private HandlerFactory handlerFactory; 
	
	private class ReceiverThread extends Thread {
		public ReceiverThread() {
			super();
		}
		
		@Override
		public void run() {
			// An IOException, including end of stream inside a header, calls close, and the stop
			// flag set there ends this loop.
			while (isConnected() && !receiverStopped.get()) {
				try {
					Packet p = readPacket();
					queuePacket(p);
				} catch(IOException e) {
					e.printStackTrace();
					try {
						close();
					} catch (IOException ex) {	
					}
				}
			}
		}
	}
	
	private class DispatcherThread extends Thread {
		public DispatcherThread() {
			super();
		}
		
		@Override
		public void run() {
			while (!dispatcherStopped.get()) {
				if (hasQueuedPackets()) {
					Packet packet = takeQueuedPacket();
					// Packets with status 4 are dropped without reaching any handler.
					if (packet.getStatus() != 4) {
						int id = packet.getId();
						if (handlerFactory != null) {
							PacketHandler handler = null;
							if (hasHandler(id)) {
								handler = getHandler(id);
							} else {
								// ConcurrentHashMap rejects null values, so if the factory returns
								// null, the put in addHandler throws and is printed. Nothing is
								// stored, and the factory is asked again for the next packet with
								// this id.
								handler = handlerFactory.createHandler(packet);
								addHandler(id, handler);
							}
							if (handler != null) {
								handler.handlePacket(packet, PacketConnection.this);
								
								// action 2 marks the last packet of a stream
								if (packet.getAction() == 2) {
									removeHandler(packet.getId());
								}
							}
						}
					}
				} else {
					AndroidUtils.pause();
				}
			}
		}
	}
	
	public void removeHandler(int id) {
		if (handlers != null && handlers.containsKey(id)) {
			handlers.remove(id);
		}
	}
	
	public void addHandler(int id, PacketHandler handler) {
		try {
			if (handlers != null) {
				handlers.put(id, handler);
			}
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}
	
	public PacketConnection(Socket inSocket, HandlerFactory factory) throws IOException {
		inSocket.setTcpNoDelay(true);
		socket = inSocket;
		handlerFactory = factory;

		// The streams, map and queue are all set before either thread starts, because both threads
		// use them from their first loop.
		inputStream = new BufferedInputStream(inSocket.getInputStream());
		outputStream = new DataOutputStream(new BufferedOutputStream(inSocket.getOutputStream()));
		handlers = new ConcurrentHashMap();
		packetQueue = new ConcurrentLinkedQueue();
		
		dispatcherThread = new DispatcherThread();
		dispatcherThread.setDaemon(true);
		dispatcherThread.setName("Packet Reader Thread");
		dispatcherThread.start();
		
		receiverThread = new ReceiverThread();
		receiverThread.setDaemon(true);
		receiverThread.setName("Packet Distpachter Thread");
		receiverThread.start();
	}
		
	/**
	 * Reads a big-endian unsigned value of 1 or 2 bytes, or a signed 4-byte int; for example,
	 * bytes 0x01 0x02 give 258 for a 2-byte read. Any other count reads that many bytes as decimal
	 * text, so "042" gives 42. Creating a new DataInputStream per call loses nothing, since it
	 * adds no buffering of its own.
	 */
	private int readValue(int bytesCount) throws IOException {
		
		int value = 0;
		
		DataInputStream dis = new DataInputStream(inputStream);
		
		switch(bytesCount) {
		case 1:
			value = dis.readUnsignedByte();
			break;
		case 2:
			value = dis.readUnsignedShort();
			break;
		case 4:
			value = dis.readInt();
			break;
		default:
			value = Integer.valueOf(readString(bytesCount));
		}
			
		return value;
	}
		
	private String readString(int bytesCount) throws IOException {
		byte[] data = new byte[bytesCount];
		int offset = 0;
		
		do {
			// Each read asks only for the bytes still missing, and end of stream before all of
			// them arrive throws.
			int result = inputStream.read(data, offset, bytesCount);
			if (result < 0) {
				throw new IOException("Packet reading error. End of data stream");
			}
			
			bytesCount -= result;
			offset += result;
		} while (bytesCount > 0);
		
		return new String(data);
	}
	
	public void send(Packet packet) throws IOException {
		writePacket(packet);
	}
	
	protected boolean hasQueuedPackets() {
		return !packetQueue.isEmpty();
	}
	
	protected void queuePacket(Packet packet) {
		// While the queue holds queueLimit packets or more, this loops calling AndroidUtils.pause,
		// holding the receiver back instead of dropping packets.
		while(packetQueue.size() >= queueLimit) {
			AndroidUtils.pause();
		}
		packetQueue.add(packet);
	}
	
	protected Packet takeQueuedPacket() {
		return (Packet) packetQueue.poll();
	}

	protected Packet readPacket() throws IOException {
		// Locking the input stream keeps a header and its payload together if more than one thread
		// calls readPacket.
		synchronized(inputStream) {
			// header: id, type, length, action, status, flags
			int id = readValue(1);
			int type = readValue(1);
			int length = readValue(2);
			int action = readValue(1);
			int status = readValue(1);
			int flags = readValue(1);
		    Packet packet = new Packet(id, type, length, action, status, flags);
		    
			if (length > 0) {
				packet.readData(0, inputStream, length);
			}

			// Adds the frame's byte count, 7 header bytes plus the payload length, to
			// RealMainActivity.startTime.
			RealMainActivity.startTime+=(7+packet.getLength());
			
			return packet;			
		}
	}
	
	protected void writePacket(Packet packet) throws IOException {
		synchronized(outputStream) {
			outputStream.writeByte(packet.getId());
		    outputStream.writeByte(packet.getType());
		    // writeShort keeps only the low 16 bits, so a length of 70000 goes out as 4464.
		    outputStream.writeShort(packet.getLength());
		    outputStream.writeByte(packet.getAction());
		    outputStream.writeByte(packet.getStatus());
		    outputStream.writeByte(packet.getFlags());
		    
			if (packet.getLength() > 0) {
				byte[] data = packet.getData();
				
				outputStream.write(data);
			}
			
			RealMainActivity.startTime+=(7+packet.getLength());

			// The output stream is buffered, so this flush is what puts the frame on the socket.
			outputStream.flush();
		}
	}

	public PacketHandler getHandler(int id) {
		if (handlers != null) {
			return (PacketHandler) handlers.get(id);
		} else {
			return null;
		}
	}

	public boolean hasHandler(int id) {
		if (handlers != null) {
			return handlers.containsKey(id);
		} else {
			return false;
		}
	}

	public void close() throws IOException {
		if (socket != null && !socket.isClosed() && socket.isConnected()) {
			socket.close();
		}

		try {
			socket.shutdownInput();
			socket.shutdownOutput();
			socket = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		handlers.clear();
		
		receiverStopped.set(true);
		dispatcherStopped.set(true);
		
		dispatcherThread.interrupt();
		receiverThread.interrupt();
	}
	
	public boolean isConnected() {
		synchronized(socket) {
			return (!socket.isClosed() && socket.isConnected());
		}
	}
}
