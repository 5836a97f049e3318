/*
 * Tests the SAS export-limit checks. check collects Violation findings for one column set under
 * the XPT or BDAT limits, the failOn methods turn a finding into an IOException that names the
 * file, and warnOnViolations folds a list into one logged message. Columns are built three strings
 * at a time, and findings are compared through their toString text, so each assertion fixes the
 * exact wording.
 */
package net.ralsania.datatable.provider.sas;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.provider.sas.SasExportLimits.Violation;
import net.ralsania.datatable.values.DataValueType;

class SasExportLimitsTest {

	/**
	 * Takes name, label and display format in triples; integer division drops a trailing
	 * incomplete triple. Each column is a DOUBLE of length 8 whose index is its position.
	 */
	private static IDataTableColumnMeta[] columns(String... aNamesLabelsFormats) {
		IDataTableColumnMeta[] columns = new IDataTableColumnMeta[aNamesLabelsFormats.length / 3];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new DataTableColumnMeta(i, aNamesLabelsFormats[3 * i], aNamesLabelsFormats[3 * i + 1],
					aNamesLabelsFormats[3 * i + 2], DataValueType.DOUBLE, 8);
		}
		return columns;
	}

	/**
	 * Renders each finding with its column prefix, so whole messages can be compared with equals.
	 */
	private static List<String> texts(List<Violation> aViolations) {
		return aViolations.stream().map(Violation::toString).toList();
	}

	@Test
	void checkUnderXptReportsTruncationAndNonAscii() {
		// PATIENTAGE breaks three XPT limits at once (a 10-character name, a 41-character label,
		// an 11-character format), while AGE only has a non-ASCII label. Here the dataset-level
		// findings come first, then each column's findings in column order.
		IDataTableColumnMeta[] columns = columns("PATIENTAGE", "x".repeat(41), "DATETIME20.", "AGE", "Größe", null);
		assertEquals(List.of(
				"dataset name 'DEMOGRAPHICS' exceeds 8 characters (truncated)",
				"file label exceeds 40 characters (truncated)",
				"PATIENTAGE: name exceeds XPT v5 limit of 8 (truncates to 'PATIENTA')",
				"PATIENTAGE: label exceeds XPT v5 limit of 40 characters (truncated)",
				"PATIENTAGE: display format 'DATETIME20.' exceeds XPT v5 limit of 8 (truncated)",
				"AGE: label contains non-ASCII characters — encoded with the export charset; round-trips only for readers using the same charset"),
				texts(SasExportLimits.check(columns, "DEMOGRAPHICS", "y".repeat(41), SasExportLimits.XPT)));
	}

	@Test
	void checkUnderBdatKeepsInFileWithoutAsciiCheck() {
		// Under BDAT the name Größe raises no ASCII finding and the 300-character file label is
		// not reported. The 257-character label and 33-character format each pass their limit by
		// one.
		IDataTableColumnMeta[] columns = columns("Größe", "x".repeat(257), "F".repeat(33));
		assertEquals(List.of(
				"dataset name '%s' exceeds 32 characters (may be rejected by SAS)".formatted("D".repeat(33)),
				"Größe: label exceeds the SAS limit of 256 characters (kept in file; real SAS may reject or truncate it)",
				"Größe: display format '%s' exceeds the SAS limit of 32 (kept in file)".formatted("F".repeat(33))),
				texts(SasExportLimits.check(columns, "D".repeat(33), "y".repeat(300), SasExportLimits.BDAT)));
	}

	@Test
	void failOnNamesRejectsCollisionsAfterTruncationAndEmptyNames() {
		// The two names differ only after the eighth character and in case. Under XPT both
		// truncate to the same stored name, so the clash is found regardless of case; the BDAT
		// limit of 32 keeps them apart.
		IDataTableColumnMeta[] columns = columns("VISITDATE1", null, null, "visitdate2", null, null);
		IOException collision = assertThrows(IOException.class,
				() -> SasExportLimits.failOnNameCollisions(columns, SasExportLimits.XPT, "x.xpt"));
		assertTrue(collision.getMessage().contains("'VISITDATE1' and 'visitdate2' collide on the stored XPT v5 name 'visitdat'"));
		assertDoesNotThrow(() -> SasExportLimits.failOnNameCollisions(columns, SasExportLimits.BDAT, "x.sas7bdat"));

		IOException empty = assertThrows(IOException.class,
				() -> SasExportLimits.failOnEmptyNames(columns("A", null, null, "", null, null), "x.xpt"));
		assertTrue(empty.getMessage().startsWith("Cannot export x.xpt: column 1 has an empty name"));
	}

	@Test
	void checkFileNameCaseWarnsOnUppercase() {
		List<Violation> out = new ArrayList<>();
		// A lowercase name adds nothing, so the same list can be reused and its first entry is the
		// uppercase warning.
		SasExportLimits.checkFileNameCase(Path.of("out", "lower.xpt"), out);
		assertEquals(List.of(), out);
		SasExportLimits.checkFileNameCase(Path.of("out", "Data.XPT"), out);
		assertTrue(out.get(0).toString().endsWith("rename to 'data.xpt'"));
	}

	@Test
	void failOnAsciiDatasetMetadataOnlyUnderXpt() {
		IOException name = assertThrows(IOException.class,
				() -> SasExportLimits.failOnAsciiDatasetMetadata("DÄT", "ok", SasExportLimits.XPT, "x.xpt"));
		assertTrue(name.getMessage().contains("the dataset name contains non-ASCII"));
		IOException label = assertThrows(IOException.class,
				() -> SasExportLimits.failOnAsciiDatasetMetadata("DAT", "Größe", SasExportLimits.XPT, "x.xpt"));
		assertTrue(label.getMessage().contains("the file label contains non-ASCII"));
		// Under BDAT neither a non-ASCII dataset name nor a non-ASCII label fails.
		assertDoesNotThrow(() -> SasExportLimits.failOnAsciiDatasetMetadata("DÄT", "Größe", SasExportLimits.BDAT, "x"));
	}

	@Test
	void failOnAndWarnOnViolationsListThem() {
		assertDoesNotThrow(() -> SasExportLimits.failOnViolations(List.of(), "x.xpt"));
		// A Violation with a null column prints without a prefix, as the joined message 'A: a; b'
		// shows.
		List<Violation> two = List.of(new Violation("A", "a"), new Violation(null, "b"));
		IOException failure = assertThrows(IOException.class, () -> SasExportLimits.failOnViolations(two, "x.xpt"));
		assertEquals("Cannot export x.xpt (Strict Limits): A: a; b", failure.getMessage());

		List<String> logged = new ArrayList<>();
		// Records the message or format string of every call, ignoring level and parameters, so
		// the test sees exactly the text that warnOnViolations passes.
		System.Logger logger = new System.Logger() {
			@Override
			public String getName() {
				return "test";
			}

			@Override
			public boolean isLoggable(Level aLevel) {
				return true;
			}

			@Override
			public void log(Level aLevel, ResourceBundle aBundle, String aMessage, Throwable aThrown) {
				logged.add(aMessage);
			}

			@Override
			public void log(Level aLevel, ResourceBundle aBundle, String aFormat, Object... aParams) {
				logged.add(aFormat);
			}
		};
		// With 25 identical findings, the message lists 20 and sums up the other 5 as 'and 5
		// more'.
		SasExportLimits.warnOnViolations(logger, Collections.nCopies(25, SasExportLimits.widthViolation("C", 300, SasExportLimits.XPT)), "x.xpt");
		String message = logged.get(0);
		assertTrue(message.startsWith("Export of x.xpt applies SAS format limits: C: values up to 300 bytes exceed the XPT v5 character limit of 200"));
		// Splitting on a repeated prefix gives one more piece than it has occurrences, so this
		// counts the listed findings.
		assertEquals(20, message.split("C: values").length - 1);
		assertTrue(message.endsWith("; and 5 more"));
	}
}
