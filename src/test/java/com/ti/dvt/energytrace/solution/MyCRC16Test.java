/*
 * Runs MyCRC16.main with System.out redirected into a buffer and compares the printed line with
 * known CRC-16 results.
 */
package com.ti.dvt.energytrace.solution;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MyCRC16Test {

	private static String run(String arg) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			MyCRC16.main(new String[] { arg });
		} finally {
			// Restored in finally so that a throwing main never leaves System.out pointing at the
			// buffer.
			System.setOut(old);
		}
		return out.toString().trim();
	}

	@Test
	public void printsTheCrc16OfItsArgument() {
		// CRC-16 (reflected polynomial 0xA001, initial 0) check value
		assertEquals("CRC16 = bb3d", run("123456789"));
		assertEquals("CRC16 = 0", run(""));
	}
}
