/*
 * Converts between raw bytes and Base64 text. Each call sizes an output buffer up front and hands
 * the bytes to a Base64Decoder or Base64Encoder, whose op field gives how many bytes were written.
 * Decoding rejects bad input with IllegalArgumentException, and encoding returns the encoder's
 * buffer directly.
 */
package com.drametia.PNR_status;

import java.io.UnsupportedEncodingException;

public class Base64 {

	public static byte[] decode(String str, int flags) {
		return decode(str.getBytes(), flags);
	}

	public static byte[] decode(byte[] input, int flags) {
		return decode(input, 0, input.length, flags);
	}

	public static byte[] decode(byte[] input, int offset, int len, int flags) {
		// len*3/4 is the most a decode can produce: 8 input characters give at most 6 bytes.
		Base64Decoder decoder = new Base64Decoder(flags, new byte[len * 3 / 4]);

		if (!decoder.process(input, offset, len, true)) {
			throw new IllegalArgumentException("bad base-64");
		}

		// When the decoder writes fewer bytes than that estimate, the result is copied into an
		// array of exactly op bytes.
		if (decoder.op == decoder.output.length) {
			return decoder.output;
		} else {
			byte[] temp = new byte[decoder.op];
			System.arraycopy(decoder.output, 0, temp, 0, decoder.op);
			return temp;
		}
	}

	public static String encodeToString(byte[] input, int flags) {
		try {
			return new String(encode(input, flags), "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	public static byte[] encode(byte[] input, int flags) {
		return encode(input, 0, input.length, flags);
	}

	public static byte[] encode(byte[] input, int offset, int len, int flags) {
		Base64Encoder encoder = new Base64Encoder(flags, null);

		// Works out the exact output size from full 3-byte groups plus the tail: for len 5 this is
		// 4, then +4 with padding (8) or +3 without (7).
		int output_len = len / 3 * 4;

		if (encoder.doPadding) {
			if (len % 3 > 0) {
				output_len += 4;
			}
		} else {
			switch (len % 3) {
			case 0:
				break;
			case 1:
				output_len += 2;
				break;
			case 2:
				output_len += 3;
				break;
			}
		}

		if (encoder.breakLines && len > 0) {
			// one line break per 57 input bytes
			int lines = (len - 1) / 57 + 1;
			output_len += lines * (encoder.urlSafe ? 2 : 1);
		}

		encoder.output = new byte[output_len];
		encoder.process(input, offset, len, true);

		assert encoder.op == output_len;

		return encoder.output;
	}

	private Base64() {
	}

}
