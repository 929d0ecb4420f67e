package com.lotus.sametime.core.constants;

/**
 * Stand-in for the messaging toolkit's encryption level; the in-process stand-ins never encrypt.
 */
public enum EncLevel {
	ENC_LEVEL_NONE
}
