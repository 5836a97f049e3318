/*
 * The start. It stands in for the data-table framework that loads this plug-in: it does the
 * framework's part (builds a table, asks the suppliers, exports, imports) and calls the library
 * parts (XPT value decoding, export limits).
 */
package net.ralsania.datatable.example;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMetaData;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.MemoryDataTable;
import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.sas.SasExportLimits;
import net.ralsania.datatable.provider.sas.sas7bcat.BcatFormatCatalogSupplier;
import net.ralsania.datatable.provider.sas.sas7bdat.BdatExporterSupplier;
import net.ralsania.datatable.provider.sas.xpt.XptExporterSupplier;
import net.ralsania.datatable.provider.sas.xpt.XptObservation;
import net.ralsania.datatable.provider.sas.xpt.XptTableExporter;
import net.ralsania.datatable.provider.sas.xpt.XptVarParser;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.sasutils.VariableType;
import net.ralsania.sasutils.xpt.VariableXpt;

/**
 * Exports a table to XPT (new, then appended) and SAS7BDAT, checks the export limits, reads the
 * XPT rows back and imports a format catalog. Arguments: the catalog file, the output folder.
 */
public final class SasProviderExample {
	/** Where a transport file's NAMESTR header and first NAMESTR record start. */
	private static final int NAMESTR_HEADER = 7 * 80;
	private static final int NAMESTR_START = 8 * 80;

	private SasProviderExample() {
	}

	public static void main(String[] aArgs) throws IOException {
		Path out = Files.createDirectories(Path.of(aArgs[1]));
		IDataTable table = new MemoryDataTable(new DataTableMetaData("VITALS", "Vital signs", List.of(
				new DataTableColumnMeta(0, "WEIGHT", "Body weight in kilograms at the screening visit", "8.1",
						DataValueType.DOUBLE, 8),
				new DataTableColumnMeta(1, "CITY", "City", "$20.", DataValueType.STRING, 20))),
				List.of(new Object[] { 72.5, "Zürich" }, new Object[] { MissingValue.MIS_A, "Oslo" },
						new Object[] { null, null }));

		Path xpt = out.resolve("example.xpt");
		export(new XptExporterSupplier().getDataTableExporter(xpt.toString(), null), table, Map.of(), xpt);
		export(new XptExporterSupplier().getDataTableExporter(xpt.toString(), null), table,
				Map.of(XptTableExporter.APPEND, "true"), xpt);
		Path bdat = out.resolve("example.sas7bdat");
		export(new BdatExporterSupplier().getDataTableExporter(bdat.toString(), null), table, Map.of(), bdat);

		IDataTableColumnMeta[] columns = table.getMetaData().getAllColumns().toArray(IDataTableColumnMeta[]::new);
		for (SasExportLimits.Limits limits : List.of(SasExportLimits.XPT, SasExportLimits.BDAT)) {
			List<SasExportLimits.Violation> violations = SasExportLimits.check(columns, "VITALS", "Vital signs", limits);
			System.out.println(limits.format() + " limits: " + (violations.isEmpty() ? "none exceeded" : ""));
			violations.forEach(v -> System.out.println("  " + v));
		}

		System.out.println("example.xpt, first member:");
		for (Object[] row : readFirstXptMember(Files.readAllBytes(xpt))) {
			System.out.println("  " + Arrays.stream(row).map(SasProviderExample::show).toList());
		}

		URI catalog = Path.of(aArgs[0]).toUri();
		IFormatCatalog formats = new BcatFormatCatalogSupplier().getProvider(catalog, null).provide(catalog, null);
		for (IDataFormat format : formats.getFormats()) {
			System.out.println("format " + format.getName() + ": " + ((ValueFormat) format).getValues());
		}
	}

	private static void export(IDataTableExporter aExporter, IDataTable aTable, Map<Property, String> aProperties,
			Path aPath) throws IOException {
		aExporter.addProgressListener(e -> System.out.println(aPath.getFileName() + ": " + e.getType() + " " + e.getRows()));
		aExporter.export(aTable, null, aProperties, aPath);
	}

	/** A decoded missing value shows as its MissingValue. */
	private static Object show(Object aValue) {
		if ((aValue instanceof Double d) && d.isNaN()) {
			return MissingValue.forValue((int) Double.doubleToRawLongBits(d) & 0xFF);
		}
		return aValue;
	}

	/**
	 * The rows of a transport file's first member, decoded through {@link XptObservation}, with
	 * the offsets and lengths of its NAMESTR records. A last observation of blanks is the padding.
	 */
	public static List<Object[]> readFirstXptMember(byte[] aFile) {
		ByteBuffer file = ByteBuffer.wrap(aFile);
		int count = Integer.parseInt(new String(aFile, NAMESTR_HEADER + 54, 4, StandardCharsets.US_ASCII));
		List<XptVarParser> parsers = new ArrayList<>();
		int length = 0;
		for (int i = 0; i < count; i++) {
			int namestr = NAMESTR_START + i * 140;
			VariableType type = file.getShort(namestr) == 1 ? VariableType.NUMERIC : VariableType.CHARACTER;
			int width = file.getShort(namestr + 4);
			parsers.add(new XptVarParser(new VariableXpt(type, width), file.getInt(namestr + 84), StandardCharsets.UTF_8));
			length += width;
		}
		int start = NAMESTR_START + (count * 140 + 79) / 80 * 80 + 80;
		int end = new String(aFile, StandardCharsets.ISO_8859_1).indexOf("HEADER RECORD*******MEMBER", start);
		end = end < 0 ? aFile.length : end;
		List<Object[]> rows = new ArrayList<>();
		for (int p = start; p + length <= end; p += length) {
			byte[] record = Arrays.copyOfRange(aFile, p, p + length);
			if ((p + length > end - 80) && new String(record, StandardCharsets.ISO_8859_1).chars().allMatch(c -> c == ' ')) {
				break;
			}
			XptObservation observation = new XptObservation(parsers, record);
			rows.add(IntStream.range(0, count).mapToObj(observation::getValue).toArray());
		}
		return rows;
	}
}
