/*
 * Checks PnrHelper's parsers and the package's Base64 class directly under Robolectric, without
 * the stub server.
 */
package com.drametia.PNR_status;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The input rules the enquiry screens rest on, and Base64 with its flags. */
@RunWith(RobolectricTestRunner.class)
public class PnrHelperRulesTest {

	@Test
	public void codesTrainNumbersAndClasses() {
		// extractCode upper-cases the first bracketed code or a bare code, and returns null for a
		// name with no brackets or empty ones; extractLastCode takes the last bracket, as the
		// "(via)" case shows.
		assertEquals("NDLS", PnrHelper.extractCode("New Delhi (NDLS)"));
		assertEquals("BCT", PnrHelper.extractCode("bct"));
		assertNull(PnrHelper.extractCode("New Delhi"));
		assertNull(PnrHelper.extractCode("New Delhi ()"));
		assertEquals("12301", PnrHelper.extractLastCode("Howrah Rajdhani (via Patna) (12301)"));
		assertEquals("VIA", PnrHelper.extractCode("Howrah Rajdhani (via) (12301)"));
		assertTrue(PnrHelper.isTrainNumber("12951"));
		assertFalse(PnrHelper.isTrainNumber("1295"));
		assertFalse(PnrHelper.isTrainNumber("12951A"));
		// The boolean shifts the class index: "3A" is 2 without it and 3 with it, and an unknown
		// class gives -1.
		assertEquals(2, PnrHelper.indexOfClass("3A", false));
		assertEquals(3, PnrHelper.indexOfClass("3A", true));
		assertEquals(-1, PnrHelper.indexOfClass("EC", false));
	}

	@Test
	public void base64RoundTripsWithItsFlags() {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		// 100 bytes encode to 136 characters (34 groups of four). Flag 0 wraps them onto two
		// lines, and because 100 = 33 * 3 + 1 the text ends in padding.
		String wrapped = Base64.encodeToString(data, 0);
		assertEquals(2, wrapped.split("\n").length);
		assertTrue(wrapped.endsWith("=\n"));
		assertArrayEquals(data, Base64.decode(wrapped, 0));

		// With flags 1 | 2 the output carries neither padding nor line breaks, yet flag 0 still
		// decodes it.
		String bare = Base64.encodeToString(data, 1 | 2);
		assertFalse(bare.contains("=") || bare.contains("\n"));
		assertArrayEquals(data, Base64.decode(bare, 0));

		String urlSafe = Base64.encodeToString(new byte[] { (byte) 0xfb, (byte) 0xff }, 8);
		// Flag 8 gives '-' and '_' and ends the line with "\r\n".
		assertEquals("-_8=\r\n", urlSafe);
		assertArrayEquals(new byte[] { (byte) 0xfb, (byte) 0xff }, Base64.decode(urlSafe, 8));
		try {
			// '!' lies outside the alphabet, so decoding must throw.
			Base64.decode("ab!c", 0);
			throw new AssertionError("bad base-64 was accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
