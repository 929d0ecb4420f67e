package com.lotus.sametime.core.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Stand-in for the messaging toolkit's NDR reader: big-endian numbers and length-prefixed UTF-8
 * strings, as java.io's DataInputStream reads them.
 */
public class NdrInputStream extends DataInputStream {

	public NdrInputStream(byte[] data) {
		super(new ByteArrayInputStream(data));
	}
}
