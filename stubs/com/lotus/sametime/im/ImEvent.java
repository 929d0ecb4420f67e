/*
 * Keeps nine event values from its constructor and returns each as given.
 */
package com.lotus.sametime.im;

import java.util.EventObject;

/**
 * Stand-in for the messaging toolkit's instant message event: plain data, its source kept by
 * java.util.EventObject.
 */
public class ImEvent extends EventObject {
	private final Im im;
	private final int id;
	private final String text;
	private final int dataType;
	private final int dataSubType;
	private final byte[] data;
	private final int reason;
	private final boolean consumed;
	private final boolean encrypted;

	public ImEvent(Object source, Im im, int id, String text, int dataType, int dataSubType, byte[] data, int reason,
			boolean consumed, boolean encrypted) {
		super(source);
		this.im = im;
		this.id = id;
		this.text = text;
		this.dataType = dataType;
		this.dataSubType = dataSubType;
		this.data = data;
		this.reason = reason;
		this.consumed = consumed;
		this.encrypted = encrypted;
	}

	public Im getIm() {
		return im;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public int getDataType() {
		return dataType;
	}

	public int getDataSubType() {
		return dataSubType;
	}

	public byte[] getData() {
		return data;
	}

	public int getReason() {
		return reason;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public boolean isEncrypted() {
		return encrypted;
	}
}
