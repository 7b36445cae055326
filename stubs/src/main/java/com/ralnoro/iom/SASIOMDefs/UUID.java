// Stand-in for the workspace server's 16-byte unique identifier structure.
package com.ralnoro.iom.SASIOMDefs;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A 16-byte unique identifier of a server object (a session, a result set...).
 */
public final class UUID implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** The 16 bytes of the identifier. */
	public byte[] value;

	/** Creates an identifier with no bytes set. */
	public UUID() {
		value = new byte[16];
	}

	/**
	 * Creates an identifier from its bytes.
	 * @param value the bytes of the identifier
	 */
	public UUID(byte[] value) {
		this.value = value;
	}

	/**
	 * Creates a new random identifier.
	 * @return the new identifier
	 */
	public static UUID newRandom() {
		java.util.UUID u = java.util.UUID.randomUUID();
		ByteBuffer b = ByteBuffer.allocate(16);
		b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
		return new UUID(b.array());
	}

	/**
	 * Byte-wise equality and hash, while IDL-mapped struct classes keep Object's identity-based
	 * ones.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof UUID) && Arrays.equals(value, ((UUID) o).value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	/** @return the identifier as hexadecimal digits */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (value != null) {
			for (byte b : value) {
				sb.append(String.format("%02X", b));
			}
		}
		return sb.toString();
	}
}
