/*
 * Holds one frame of the packet protocol: six header values and a payload byte array. The
 * constructor sets the header and allocates a zero-filled payload of the given length. readData,
 * setData and setDataWithLength later replace that array but leave the length field alone, and
 * that field is what PacketConnection.writePacket puts in the header.
 */
package com.valvolio.connect.packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Packet {

    private int type;
    private int id;
    private int length;
    private int action;
    private int status;
    private int flags;
    private byte[] data;
    
    public Packet(int inId, int inType, int inDataLength, int inAction, int inStatus, int inFlags) {
    	type = inType;
    	id = inId;
    	length = inDataLength;
    	action = inAction;
    	status = inStatus;
    	flags = inFlags;
    	data = new byte[inDataLength];
	}
    
    /**
     * Copies into a new array of newLength bytes, truncating or zero-padding; for example, 3 bytes
     * copied to length 5 leave the last two bytes zero.
     */
    public static byte[] copyOf(byte[] original, int newLength) {
        if (newLength < 0) {
            throw new NegativeArraySizeException(Integer.toString(newLength));
        }
        return copyRange(original, 0, newLength);
    }
    
    private static byte[] copyRange(byte[] original, int from, int to) {
        if (from > to) {
            throw new IllegalArgumentException();
        }
        int originalLength = original.length;
        if (from < 0 || from > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int newLength = to - from;
        int copyLength = Math.min(newLength, originalLength - from);
        byte[] result = new byte[newLength];
        System.arraycopy(original, from, result, 0, copyLength);
        return result;
    }
    
    /**
     * Reads into a fresh array until length bytes arrive or the stream ends; if it ends after 6 of
     * 10 bytes, 6 is returned and the last 4 stay zero.
     */
    public int readData(int offset, InputStream inputStream, int length) throws IOException {
    	data = new byte[length];
    	int remaining = length;
    	do {
    		int result = inputStream.read(data, offset, remaining);
    		if (result < 0) {
    			return length -remaining;
    		}
    		remaining -= result;
			offset += result;			
		} while (remaining > 0);
    	return length;
	}
    
    public int setData(byte[] inData) {
    	data = copyOf(inData, inData.length);
    	return data.length;
	}

	public int setDataWithLength(byte[] inData, int inDataLength) {
		data = copyOf(inData, inDataLength);
		return data.length;
	}
	
	/**
	 * Falls back to the platform default charset when charsetName is not supported.
	 */
	public String decodeData(String charsetName) {
		try {
			return new String(data, charsetName);
		} catch(UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	public void setAction(int inAction) {
		action = inAction; 
	}
	
	public byte[] getData() {
		return data;
	}

	public int getAction() {
		return action;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public int getFlags() {
		return flags;
	}

	public int getLength() {
		return length;
	}
}
