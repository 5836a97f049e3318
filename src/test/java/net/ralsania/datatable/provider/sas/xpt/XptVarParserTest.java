/*
 * Tests decoding IBM hexadecimal floats, including signed zeros and SAS missing-value tags, and
 * reading a character variable at its offset within an observation record.
 */
package net.ralsania.datatable.provider.sas.xpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import net.ralsania.datatable.values.MissingValue;
import net.ralsania.sasutils.VariableType;
import net.ralsania.sasutils.xpt.VariableXpt;

class XptVarParserTest {

	/**
	 * Puts the bytes one position into a zero-filled 9-byte buffer, so each call also checks that
	 * ibmToIeee honours its offset.
	 */
	private static double ibm(int... aBytes) {
		byte[] buffer = new byte[9];
		for (int i = 0; i < aBytes.length; i++) {
			buffer[i + 1] = (byte) aBytes[i];
		}
		return XptVarParser.ibmToIeee(buffer, 1, 8);
	}

	private static void assertMissing(MissingValue aExpected, double aActual) {
		assertEquals(Double.doubleToRawLongBits(aExpected.asDouble()), Double.doubleToRawLongBits(aActual));
	}

	@Test
	void ibmToIeeeDecodesNumbersZerosAndMissingTags() {
		// 0x41 is exponent 1 above the bias of 64, and the fraction 0x10/256 is 1/16, so the value
		// is 1/16 × 16¹ = 1.0.
		assertEquals(1.0, ibm(0x41, 0x10));
		assertEquals(100.0, ibm(0x42, 0x64));
		assertEquals(-118.625, ibm(0xC2, 0x76, 0xA0));
		// A 3-byte value decodes as if its missing bytes were zeros.
		assertEquals(1.0, XptVarParser.ibmToIeee(new byte[] { 0x41, 0x10, 0x00 }, 0, 3));
		assertEquals(0.0, ibm(0x00));
		assertEquals(-0.0, ibm(0x80));
		// A first byte of '.', '_' or a letter, followed by zeros, decodes to that missing value,
		// while another byte such as '0' gives MIS_UNKNOWN.
		assertMissing(MissingValue.MIS, ibm('.'));
		assertMissing(MissingValue.MIS__, ibm('_'));
		assertMissing(MissingValue.MIS_A, ibm('A'));
		assertMissing(MissingValue.MIS_Z, ibm('Z'));
		assertMissing(MissingValue.MIS_UNKNOWN, ibm('0'));
	}

	@Test
	void getValueReadsCharacterVariableAtItsOffset() {
		// Offset 2 skips the two 'x' bytes. Length 4 covers 'ä' (two bytes in UTF-8), 'b' and one
		// blank, and that trailing blank is kept.
		XptVarParser parser = new XptVarParser(new VariableXpt(VariableType.CHARACTER, 4), 2, StandardCharsets.UTF_8);
		assertEquals("äb ", parser.getValue("xxäb yy".getBytes(StandardCharsets.UTF_8)));
	}
}
