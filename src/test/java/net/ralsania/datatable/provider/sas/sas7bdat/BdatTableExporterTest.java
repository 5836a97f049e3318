/*
 * Tests the SAS7BDAT exporter by writing a one-row table and reading the bytes back in
 * WriterBdat's layout. That layout is: magic, the length-prefixed name and label, an encoding ID
 * byte, the row count, one record per column, then the cells. The tests check the encoding ID and
 * text bytes for each charset, that an unknown charset fails without touching the target file, and
 * the mapping from charset to encoding ID.
 */
package net.ralsania.datatable.provider.sas.sas7bdat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMetaData;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.MemoryDataTable;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.sasutils.bdat.WriterBdat;

class BdatTableExporterTest {
	private static final IDataTable TABLE = new MemoryDataTable(new DataTableMetaData("VITALS", "Vital signs", List.of(
			new DataTableColumnMeta(0, "WEIGHT", "Weight", "8.1", DataValueType.DOUBLE, 8),
			new DataTableColumnMeta(1, "CITY", "City", null, DataValueType.STRING, 4))),
			List.<Object[]>of(new Object[] { MissingValue.MIS_C, "Zürich" }));

	@TempDir
	Path dir;

	/**
	 * Reads a string stored as an unsigned 16-bit byte count followed by that many bytes.
	 */
	private static String string(DataInputStream aIn, Charset aCharset) throws IOException {
		return new String(aIn.readNBytes(aIn.readUnsignedShort()), aCharset);
	}

	/** Exports TABLE and reads back, by WriterBdat's layout: encoding ID, first cell's bits, second cell. */
	private List<Object> exportAndRead(Map<Property, String> aProperties, Charset aCharset) throws IOException {
		Path path = dir.resolve("t.sas7bdat");
		new BdatExporterSupplier().getDataTableExporter("t.sas7bdat", null).export(TABLE, null, aProperties, path);
		try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
			in.skipNBytes(WriterBdat.MAGIC.length());
			assertEquals("VITALS", string(in, aCharset));
			// The label is read only to move past it.
			string(in, aCharset);
			int encodingId = in.readUnsignedByte();
			// TABLE has exactly one row.
			assertEquals(1, in.readLong());
			int[] widths = new int[in.readInt()];
			// Each column record is a string, a byte, the width and two more strings. Only the
			// width is kept, to know how many bytes the CITY cell takes.
			for (int i = 0; i < widths.length; i++) {
				string(in, aCharset);
				in.readByte();
				widths[i] = in.readInt();
				string(in, aCharset);
				string(in, aCharset);
			}
			// The first cell is read as raw 8 bytes so a missing value's bit pattern survives, and
			// the second cell is read at its stored width.
			return List.of(encodingId, in.readLong(), new String(in.readNBytes(widths[1]), aCharset));
		}
	}

	@Test
	void exportRecordsEncodingIdAndEncodesInCharset() throws IOException {
		// Compared as raw bits, because equals on the boxed double would not tell NaN payloads
		// apart.
		long missingC = Double.doubleToRawLongBits(WriterBdat.missingDouble(0x43));
		// Reading exactly widths[1] bytes gives "Zürich" only if the stored width is its encoded
		// length: 7 bytes in UTF-8 and 6 in windows-1252, not the declared 4.
		assertEquals(List.of(20, missingC, "Zürich"), exportAndRead(Map.of(), StandardCharsets.UTF_8));
		assertEquals(List.of(62, missingC, "Zürich"),
				exportAndRead(Map.of(BdatTableExporter.CHARSET, "windows-1252"), Charset.forName("windows-1252")));
	}

	@Test
	void unknownCharsetFailsAndLeavesFileUntouched() throws IOException {
		Path path = dir.resolve("keep.sas7bdat");
		Files.writeString(path, "keep");
		// The test requires that a bad charset is rejected before the file is opened for writing,
		// so the old content stays.
		assertThrows(IOException.class, () -> new BdatTableExporter().export(TABLE, null,
				Map.of(BdatTableExporter.CHARSET, "no-such-charset"), path));
		assertEquals("keep", Files.readString(path));
	}

	@Test
	void lookupSasEncodingIdTakesSmallestIdOrZero() {
		// IBM037 maps to ID 78, while UTF-16 has no mapping and gives 0.
		assertEquals(78, BdatTableExporter.lookupSasEncodingId(Charset.forName("IBM037")));
		assertEquals(0, BdatTableExporter.lookupSasEncodingId(StandardCharsets.UTF_16));
	}
}
