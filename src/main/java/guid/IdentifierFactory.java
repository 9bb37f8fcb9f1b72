/*
 * Static helpers that make a new identifier and convert hex, decimal and byte forms into one
 * another.
 */
package guid;

import java.math.BigInteger;
import java.util.UUID;

/**
 * Makes ids: 32 lower-case hex characters of a random UUID, and converts between the hex,
 * decimal and byte forms ObjectId uses.
 */
public class IdentifierFactory {

	public static Identifier createUniqueIdentifier() {
		return new ObjectId(UUID.randomUUID().toString().replace("-", ""));
	}

	public static String stringFromBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff maps a negative byte to 0-255, so -1 prints as ff rather than as a
			// sign-extended value.
			sb.append(String.format("%02x", bytes[i] & 0xff));
		}
		return sb.toString();
	}

	public static String hexStringFromDecimalString(String decimal) {
		String hex = new BigInteger(decimal).toString(16);
		// Left-pads to 32 digits; decimal 255 gives 30 zeros followed by ff.
		while (hex.length() < 32) {
			hex = "0" + hex;
		}
		return hex;
	}

	public static String decimalStringFromHexString(String hex) {
		return new BigInteger(hex, 16).toString();
	}

	public static byte[] bytesFromHexString(String hex) {
		// Two hex digits make one byte, so an odd-length string loses its last digit.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
