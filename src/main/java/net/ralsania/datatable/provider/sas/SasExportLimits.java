package net.ralsania.datatable.provider.sas;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ralsania.datatable.IDataTableColumnMeta;

import org.jspecify.annotations.Nullable;

/**
 * Applies the SAS-format export limits on naming and metadata.
 *
 * <p>XPT v5 caps column names, the data-set name and format strings at 8 characters and labels at
 * 40, and truncates longer values; SAS7BDAT allows names of 32, labels of 256 and formats of 32
 * characters and keeps longer values in the file. {@link #check} reports every exceeded limit
 * against the {@link Limits} of the chosen format, {@link #failOnViolations} rejects the export,
 * {@link #warnOnViolations} logs it.
 */
public final class SasExportLimits {

	/** The SAS metadata limits that apply to one SAS format. */
	public record Limits(
			String format,
			int nameLen,
			int labelLen,
			int formatLen,
			int datasetNameLen,
			int fileLabelLen,
			int maxCharWidth,
			boolean asciiMetadataOnly,
			boolean truncatesMetadata
	) {}

	/** SAS transport format version 5 (XPORT), {@code .xpt}. ASCII-only metadata. */
	public static final Limits XPT = new Limits("XPT v5", 8, 40, 8, 8, 40, 200, true, true);

	/** SAS native format, {@code .sas7bdat}. */
	public static final Limits BDAT = new Limits("SAS7BDAT", 32, 256, 32, 32, 0, 32767, false, false);

	/** Caps the number of violations listed in one warning message. */
	private static final int MAX_WARN_ENTRIES = 20;

	/**
	 * One exceeded limit. {@code column} is the offending column's name, or {@code null} for a
	 * data-set-level violation (e.g. the data-set name).
	 */
	public record Violation(@Nullable String column, String detail) {
		@Override
		public String toString() {
			// Used when building the reject and warn messages; a data-set-level violation (null
			// column) prints only its detail.
			return column != null ? column + ": " + detail : detail;
		}
	}

	/**
	 * Static helpers only; never instantiated.
	 */
	private SasExportLimits() {
	}

	/**
	 * Compute every SAS-format limit violation for the given columns, data set and file labels.
	 * Never throws — the caller decides whether to reject or warn. XPT caps names/metadata at
	 * 8/40/8 characters while SAS7BDAT allows 32/256/32 characters.
	 *
	 * <p>For formats with {@link Limits#asciiMetadataOnly()} (XPT), any non-ASCII character in a
	 * column name, label or display format is reported as well, checked on the raw strings.
	 */
	public static List<Violation> check(IDataTableColumnMeta[] aColumns, @Nullable String aDatasetName,
			@Nullable String aFileLabel, Limits aLimits) {
		List<Violation> out = new ArrayList<>();
		// A null data-set name is skipped. length() counts UTF-16 chars, not encoded bytes.
		if (aDatasetName != null && aDatasetName.length() > aLimits.datasetNameLen()) {
			out.add(new Violation(null, "dataset name '%s' exceeds %d characters (%s)"
					.formatted(aDatasetName, aLimits.datasetNameLen(), aLimits.truncatesMetadata() ? "truncated" : "may be rejected by SAS")));
		}
		// A fileLabelLen of 0 means the format has no file-label limit to check.
		if (aLimits.fileLabelLen() > 0 && aFileLabel != null && aFileLabel.length() > aLimits.fileLabelLen()) {
			out.add(new Violation(null, "file label exceeds %d characters (truncated)".formatted(aLimits.fileLabelLen())));
		}
		for (IDataTableColumnMeta col : aColumns) {
			String name = col.getName();
			// The column name is assumed non-null. Example: "PATIENTAGE" under XPT (nameLen 8) is
			// reported as truncating to "PATIENTA".
			if (name.length() > aLimits.nameLen()) {
				out.add(new Violation(name, "name exceeds %s limit of %d (truncates to '%s')"
						.formatted(aLimits.format(), aLimits.nameLen(), name.substring(0, aLimits.nameLen()))));
			}
			String label = col.getLabel();
			if (label != null && label.length() > aLimits.labelLen()) {
				// The wording depends on truncatesMetadata: XPT cuts the label, while SAS7BDAT
				// keeps the full label in the file.
				out.add(new Violation(name, aLimits.truncatesMetadata()
						? "label exceeds %s limit of %d characters (truncated)".formatted(aLimits.format(), aLimits.labelLen())
						: "label exceeds the SAS limit of %d characters (kept in file; real SAS may reject or truncate it)"
								.formatted(aLimits.labelLen())));
			}
			String format = col.getDisplayFormat();
			if (format != null && format.length() > aLimits.formatLen()) {
				out.add(new Violation(name, aLimits.truncatesMetadata()
						? "display format '%s' exceeds %s limit of %d (truncated)".formatted(format, aLimits.format(), aLimits.formatLen())
						: "display format '%s' exceeds the SAS limit of %d (kept in file)".formatted(format, aLimits.formatLen())));
			}
			// Only formats with ASCII-only metadata check the raw strings for non-ASCII characters.
			if (aLimits.asciiMetadataOnly()) {
				// The name is both the reported column and the checked value. A null label or
				// format passes, because isAscii treats null as ASCII.
				checkAscii(out, name, "name", name);
				checkAscii(out, name, "label", label);
				checkAscii(out, name, "display format", format);
			}
		}
		return out;
	}

	/**
	 * Adds at most one violation per value, however many non-ASCII characters it has.
	 */
	private static void checkAscii(List<Violation> aOut, @Nullable String aColumn, String aWhat,
			@Nullable String aValue) {
		if (isAscii(aValue)) {
			return;
		}
		aOut.add(new Violation(aColumn, "%s contains non-ASCII characters — encoded with the export charset; round-trips only for readers using the same charset".formatted(aWhat)));
	}

	private static boolean isAscii(@Nullable String aValue) {
		if (aValue == null) {
			return true;
		}
		for (int i = 0; i < aValue.length(); i++) {
			// Compares UTF-16 code units, so any char above 0x7f, including each surrogate half,
			// counts as non-ASCII.
			if (aValue.charAt(i) > 0x7f) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reject the export when any column has an empty name, since no SAS format can represent it.
	 */
	public static void failOnEmptyNames(IDataTableColumnMeta[] aColumns, String aTarget) throws IOException {
		for (IDataTableColumnMeta col : aColumns) {
			if (col.getName().isEmpty()) {
				throw new IOException(("Cannot export %s: column %d has an empty name — assign a name before exporting.")
						.formatted(aTarget, col.getIndex()));
			}
		}
	}

	/**
	 * Warn (do not fail) when the output file name has uppercase characters. Appends a violation
	 * with the lowercase name; does nothing when the name is already lowercase.
	 */
	public static void checkFileNameCase(Path aPath, List<Violation> aOut) {
		Path fileNamePath = aPath.getFileName();
		// getFileName is null for a root path. The empty string equals its lowercase form, so
		// nothing is appended.
		String fileName = fileNamePath != null ? fileNamePath.toString() : "";
		// Locale.ROOT keeps the lowercase result independent of the default locale, such as
		// Turkish dotted/dotless i.
		if (!fileName.equals(fileName.toLowerCase(Locale.ROOT))) {
			aOut.add(new Violation(null, "file name '%s' is not lowercase — SAS on case-sensitive file systems cannot open it; rename to '%s'"
					.formatted(fileName, fileName.toLowerCase(Locale.ROOT))));
		}
	}

	/**
	 * Reject a non-ASCII data-set name or file label for formats whose metadata must be ASCII
	 * (XPT). No-op for formats without that restriction (SAS7BDAT).
	 */
	public static void failOnAsciiDatasetMetadata(@Nullable String aDatasetName, @Nullable String aFileLabel,
			Limits aLimits, String aTarget) throws IOException {
		// The data-set name is checked before the file label, so only the first failure is
		// reported.
		if (!aLimits.asciiMetadataOnly()) {
			return;
		}
		if (!isAscii(aDatasetName)) {
			throw new IOException(("Cannot export %s: the dataset name contains non-ASCII characters — %s header records are 7-bit ASCII.")
					.formatted(aTarget, aLimits.format()));
		}
		if (!isAscii(aFileLabel)) {
			throw new IOException(("Cannot export %s: the file label contains non-ASCII characters — %s header records are 7-bit ASCII.")
					.formatted(aTarget, aLimits.format()));
		}
	}

	/**
	 * Build the violation reported when the longest value in a column makes it wider than the
	 * {@link Limits#maxCharWidth()} the format allows.
	 */
	public static Violation widthViolation(String aColumn, int aComputedWidth, Limits aLimits) {
		return new Violation(aColumn, "values up to %d bytes exceed the %s character limit of %d — the file is wider than the spec allows"
				.formatted(aComputedWidth, aLimits.format(), aLimits.maxCharWidth()));
	}

	/**
	 * Reject the export when two columns collapse to the same stored name — after truncation to
	 * the format's name length, compared case-insensitively — naming both columns.
	 */
	public static void failOnNameCollisions(IDataTableColumnMeta[] aColumns, Limits aLimits, String aTarget)
			throws IOException {
		Map<String, String> seen = new HashMap<>();
		for (IDataTableColumnMeta col : aColumns) {
			String name = col.getName();
			// Example with nameLen 8: "VISITDATE1" and "visitdate2" store as "VISITDAT" and
			// "visitdat", which share the key "visitdat" and collide.
			String stored = name.length() > aLimits.nameLen() ? name.substring(0, aLimits.nameLen()) : name;
			// Compare case-insensitively.
			String prev = seen.putIfAbsent(stored.toLowerCase(Locale.ROOT), name);
			// putIfAbsent returns the first column's original name. The message shows the stored
			// form of the second column.
			if (prev != null) {
				throw new IOException(("Cannot export %s: columns '%s' and '%s' collide on the stored %s name '%s' — the file would be unreadable in SAS. Rename one of the columns.")
						.formatted(aTarget, prev, name, aLimits.format(), stored));
			}
		}
	}

	/** Reject the export when any limit is exceeded. */
	public static void failOnViolations(List<Violation> aViolations, String aTarget) throws IOException {
		if (aViolations.isEmpty()) {
			return;
		}
		// Lists every violation with no cap, unlike warnOnViolations.
		StringBuilder sb = new StringBuilder(("Cannot export %s (Strict Limits): ").formatted(aTarget));
		for (int i = 0; i < aViolations.size(); i++) {
			if (i > 0) {
				sb.append("; ");
			}
			sb.append(aViolations.get(i));
		}
		throw new IOException(sb.toString());
	}

	/** Log the violation list as a warning, capped at {@link #MAX_WARN_ENTRIES} entries. */
	public static void warnOnViolations(System.Logger aLogger, List<Violation> aViolations, String aTarget) {
		if (aViolations.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder(("Export of %s applies SAS format limits: ").formatted(aTarget));
		// Example: 25 violations show the first 20, followed by "; and 5 more".
		int shown = Math.min(aViolations.size(), MAX_WARN_ENTRIES);
		for (int i = 0; i < shown; i++) {
			if (i > 0) {
				sb.append("; ");
			}
			sb.append(aViolations.get(i));
		}
		if (aViolations.size() > shown) {
			sb.append("; and ").append(aViolations.size() - shown).append(" more");
		}
		aLogger.log(System.Logger.Level.WARNING, sb.toString());
	}
}
