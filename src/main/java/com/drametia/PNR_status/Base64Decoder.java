package com.drametia.PNR_status;

/**
 * Turns base-64 text back into bytes for Base64.decode. Both alphabets are read; white space is
 * skipped; flag 8 (url-safe) is accepted for symmetry with the encoder.
 */
class Base64Decoder {
	final int flags;
	final byte[] output;
	int op;

	Base64Decoder(int flags, byte[] output) {
		this.flags = flags;
		this.output = output;
	}

	private static int valueOf(byte c) {
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		if (c >= '0' && c <= '9')
			return c - '0' + 52;
		if (c == '+' || c == '-')
			return 62;
		if (c == '/' || c == '_')
			return 63;
		return -1;
	}

	/**
	 * Decodes len characters from offset; false on a character outside the alphabets, on text after
	 * padding, or on a group of a single character.
	 */
	boolean process(byte[] input, int offset, int len, boolean finish) {
		// Every call writes from output[0], so output needs room for three bytes for each four
		// characters.
		op = 0;
		int bits = 0, count = 0;
		boolean padded = false;
		for (int i = offset; i < offset + len; i++) {
			byte c = input[i];
			if (c == ' ' || c == '\n' || c == '\r' || c == '\t')
				continue;
			// After the first '=', only white space and more '=' may follow; any letter fails the
			// call.
			if (c == '=') {
				padded = true;
				continue;
			}
			int v = valueOf(c);
			if (v < 0 || padded)
				return false;
			bits = (bits << 6) | v;
			if (++count == 4) {
				output[op++] = (byte) (bits >> 16);
				output[op++] = (byte) (bits >> 8);
				output[op++] = (byte) bits;
				bits = 0;
				count = 0;
			}
		}
		if (count == 1)
			return false;
		// Left-over characters give fewer bytes. For example, "TQ" is 19<<6|16 = 1232, and 1232>>4
		// = 77, one byte. Three characters hold 18 bits, which give two bytes.
		if (count == 2) {
			output[op++] = (byte) (bits >> 4);
		} else if (count == 3) {
			output[op++] = (byte) (bits >> 10);
			output[op++] = (byte) (bits >> 2);
		}
		return true;
	}
}
