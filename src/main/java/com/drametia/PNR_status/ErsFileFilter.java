/*
 * Accepts a file only when its name is exactly 25 characters: a fixed 10-character prefix, ten
 * characters that parse to a positive long, and ".html". Each accepted number string is also added
 * to ERS_list.savedTickets.
 */
package com.drametia.PNR_status;

import java.io.File;
import java.io.FilenameFilter;

class ErsFileFilter implements FilenameFilter {
	
	public ErsFileFilter() {
		
	}

	@Override
	public boolean accept(File dir, String filename) {
		final int len = filename.length();
		if (len != 25 || !filename.startsWith("IRCTC_ERS_") || !filename.endsWith(".html")) {
			return false;
		}
		final String pnr = filename.substring(10, 20);
		long number = -1;
		try {
			number = Long.valueOf(pnr);
		} catch(NumberFormatException e) {
			return false;
		}
		if (number >= 1) {
			ERS_list.savedTickets.add(pnr);
			return true;
		} else {
			return false;
		}
	}

}
