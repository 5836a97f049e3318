/*
 * Tests the XPT exporter end to end. A helper gets the exporter from the supplier by file name,
 * records the progress event types and exports. The tests check NAMESTR fields at fixed byte
 * offsets, decode the rows with readFirstXptMember, and cover failure, abort and append. The event
 * order is asserted: started, metadata exported, done on success, or started then failed.
 */
package net.ralsania.datatable.provider.sas.xpt;

import static net.ralsania.datatable.exporter.ExportProgressEvent.EventType.EXPORT_DONE;
import static net.ralsania.datatable.exporter.ExportProgressEvent.EventType.EXPORT_FAILED;
import static net.ralsania.datatable.exporter.ExportProgressEvent.EventType.EXPORT_STARTED;
import static net.ralsania.datatable.exporter.ExportProgressEvent.EventType.METADATA_EXPORTED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMetaData;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.MemoryDataTable;
import net.ralsania.datatable.example.SasProviderExample;
import net.ralsania.datatable.exporter.ExportProgressEvent.EventType;
import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

class XptTableExporterTest {
	/**
	 * The rows cover a plain number, a multibyte string longer than the declared length 4, nulls
	 * in both columns and a special missing value.
	 */
	private static final IDataTable TABLE = new MemoryDataTable(new DataTableMetaData("VITALS", "Vital signs", List.of(
			new DataTableColumnMeta(0, "WEIGHT", "Weight", "8.1", DataValueType.DOUBLE, 8),
			new DataTableColumnMeta(1, "CITY", "City", null, DataValueType.STRING, 4))),
			List.of(new Object[] { 72.5, "Zürich" }, new Object[] { -0.1, "ab" }, new Object[] { null, null },
					new Object[] { MissingValue.MIS_B, "x" }));

	@TempDir
	Path dir;

	private static List<EventType> export(IDataTable aTable, Map<Property, String> aProperties, Path aPath)
			throws IOException {
		// The supplier chooses by file name, so the path's name decides whether an exporter is
		// returned.
		IDataTableExporter exporter = new XptExporterSupplier().getDataTableExporter(aPath.getFileName().toString(), null);
		List<EventType> events = new ArrayList<>();
		exporter.addProgressListener(e -> events.add(e.getType()));
		exporter.export(aTable, null, aProperties, aPath);
		return events;
	}

	private static long bits(Object aValue) {
		return Double.doubleToRawLongBits((Double) aValue);
	}

	@Test
	void exportWritesMemberNamestrsAndValues() throws IOException {
		Path path = dir.resolve("x.xpt");
		assertEquals(List.of(EXPORT_STARTED, METADATA_EXPORTED, EXPORT_DONE), export(TABLE, Map.of(), path));
		byte[] file = Files.readAllBytes(path);
		ByteBuffer buffer = ByteBuffer.wrap(file);
		assertEquals("VITALS  ", new String(file, 408, 8, StandardCharsets.US_ASCII));
		// The first NAMESTR starts at 640 (8 records of 80 bytes), with the width as a short at
		// offset 4 and the name at offset 8. The second NAMESTR is 140 bytes later at 780, so its
		// width is at 784 and its name at 788.
		assertEquals("WEIGHT  ", new String(file, 648, 8, StandardCharsets.US_ASCII));
		assertEquals(8, buffer.getShort(644));
		assertEquals("CITY    ", new String(file, 788, 8, StandardCharsets.US_ASCII));
		// CITY's declared length 4 is widened to fit its longest encoded value, so no value is
		// cut.
		assertEquals(7, buffer.getShort(784)); // "Zürich" in UTF-8

		List<Object[]> rows = SasProviderExample.readFirstXptMember(file);
		assertEquals(4, rows.size());
		assertArrayEquals(new Object[] { 72.5, "Zürich" }, rows.get(0));
		// Shorter strings come back padded with blanks to the stored width of 7.
		assertArrayEquals(new Object[] { -0.1, "ab     " }, rows.get(1));
		// A null cell is written as the plain missing value in a numeric column and as blanks in a
		// string column.
		assertEquals(bits(MissingValue.MIS.asDouble()), bits(rows.get(2)[0]));
		assertEquals("       ", rows.get(2)[1]);
		assertEquals(bits(MissingValue.MIS_B.asDouble()), bits(rows.get(3)[0]));
		assertNull(new XptExporterSupplier().getDataTableExporter("x.csv", null));
	}

	@Test
	void exportFailsWithoutColumnsAndOnAbort() {
		// A table with no columns cannot be exported, and the failure is reported as an event
		// after the start event.
		IDataTable empty = new MemoryDataTable(new DataTableMetaData("EMPTY", "", List.of()), List.of());
		List<EventType> events = new ArrayList<>();
		IDataTableExporter exporter = new XptTableExporter();
		exporter.addProgressListener(e -> events.add(e.getType()));
		assertThrows(IOException.class, () -> exporter.export(empty, null, null, dir.resolve("e.xpt")));
		assertEquals(List.of(EXPORT_STARTED, EXPORT_FAILED), events);

		IDataTableExporter aborted = new XptTableExporter();
		// Setting abort on the metadata event stops the export and makes it throw.
		aborted.addProgressListener(e -> e.setAbort(e.getType() == METADATA_EXPORTED));
		assertThrows(IOException.class, () -> aborted.export(TABLE, null, null, dir.resolve("a.xpt")));
	}

	@Test
	void appendAddsSecondMemberAndKeepsFirst() throws IOException {
		Path path = dir.resolve("two.xpt");
		Map<Property, String> append = Map.of(XptTableExporter.APPEND, "true");
		export(TABLE, append, path); // no file yet: written anew
		byte[] first = Files.readAllBytes(path);
		// The second export with APPEND adds to the file the first one created.
		export(TABLE, append, path);
		byte[] file = Files.readAllBytes(path);
		// The first export's bytes must stay unchanged as a prefix of the appended file.
		assertArrayEquals(first, Arrays.copyOf(file, first.length));
		String text = new String(file, StandardCharsets.ISO_8859_1);
		// Appending adds only a member header, never a second library header. The limit -1 keeps
		// trailing empty pieces, so a header at the very end is still counted.
		assertEquals(1, text.split("LIBRARY HEADER", -1).length - 1);
		assertEquals(2, text.split("MEMBER  HEADER", -1).length - 1);
	}
}
