package com.drametia.PNR_status;

/**
 * Turns bytes into base-64 text for Base64.encode. Flags: 1 leaves out the padding, 2 writes one
 * line without breaks, 8 uses the url-safe alphabet and ends each line with CR LF.
 */
class Base64Encoder {
	private static final byte[] STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
	private static final byte[] URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();

	final boolean doPadding;
	final boolean breakLines;
	final boolean urlSafe;
	byte[] output;
	int op;

	Base64Encoder(int flags, byte[] output) {
		this.output = output;
		doPadding = (flags & 1) == 0;
		breakLines = (flags & 2) == 0;
		urlSafe = (flags & 8) != 0;
	}

	/**
	 * Encodes len bytes from offset into output, a line break after every 57 input bytes and after
	 * the last line; always true.
	 */
	boolean process(byte[] input, int offset, int len, boolean finish) {
		byte[] alphabet = urlSafe ? URL_SAFE : STANDARD;
		op = 0;
		int end = offset + len;
		int lineBytes = 0;
		// Each step reads up to three bytes and writes four characters. For example, the single
		// byte 77 gives v = 77<<16, then the indexes 19 and 16 ("TQ"), then "==" when padding is
		// on.
		for (int i = offset; i < end; i += 3) {
			int n = Math.min(3, end - i);
			int v = (input[i] & 0xff) << 16;
			if (n > 1)
				v |= (input[i + 1] & 0xff) << 8;
			if (n > 2)
				v |= input[i + 2] & 0xff;
			output[op++] = alphabet[(v >> 18) & 63];
			output[op++] = alphabet[(v >> 12) & 63];
			if (n > 1)
				output[op++] = alphabet[(v >> 6) & 63];
			else if (doPadding)
				output[op++] = '=';
			if (n > 2)
				output[op++] = alphabet[v & 63];
			else if (doPadding)
				output[op++] = '=';
			lineBytes += n;
			// 57 is a multiple of three, so a full line hits it exactly: 19 groups make a
			// 76-character line. Only the last, shorter group can end a line early.
			if (breakLines && (lineBytes == 57 || i + 3 >= end)) {
				if (urlSafe)
					output[op++] = '\r';
				output[op++] = '\n';
				lineBytes = 0;
			}
		}
		return true;
	}
}
