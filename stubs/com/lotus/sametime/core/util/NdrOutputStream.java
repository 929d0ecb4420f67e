package com.lotus.sametime.core.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Stand-in for the messaging toolkit's NDR writer: big-endian numbers and length-prefixed UTF-8
 * strings, as java.io's DataOutputStream writes them, into a byte array.
 */
public class NdrOutputStream extends DataOutputStream {

	public NdrOutputStream() {
		super(new ByteArrayOutputStream());
	}

	public byte[] toByteArray() {
		return ((ByteArrayOutputStream) out).toByteArray();
	}
}
