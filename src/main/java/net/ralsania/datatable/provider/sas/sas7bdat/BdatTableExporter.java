package net.ralsania.datatable.provider.sas.sas7bdat;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.sas.SasExportLimits;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.sasutils.VariableType;
import net.ralsania.sasutils.bdat.WriterBdat;
import net.ralsania.sasutils.bdat.WriterVariable;

/**
 * Writes a {@link IDataTable} to a SAS7BDAT (*.sas7bdat) file using
 * {@link WriterBdat}.
 * <p>
 * Missing values are mapped to the SAS-encoded missing doubles provided by
 * {@link WriterBdat#missingDouble(int)}.
 * </p>
 * <p>
 * The dataset name and file label written into the BDAT header are taken from the
 * exporter {@link Property properties} when set, otherwise they default to the
 * table's meta {@code Name} and {@code Label}.
 * The character set is the charset used for encoding string values; it defaults to
 * UTF-8 and must be one of the character set identifiers accepted by {@link Charset#forName(String)}.
 * The charset will also be recorded numerically in the file header.
 * The numerical ID is searched from the known ids in BdatTableProvider.
 * </p>
 *
 */
public class BdatTableExporter extends AbstractDataTableExporter {

	/**
	 * Used only to warn when a charset has no SAS encoding ID.
	 */
	private static final System.Logger LOGGER = System.getLogger(BdatTableExporter.class.getName());

	/**
	 * Numeric variables always get 8 bytes, the size of a double.
	 */
	private static final int DEFAULT_NUMERIC_WIDTH = 8;

	/** Dataset name written into the BDAT header (max 32 chars). */
	public static final Property DATASET_NAME = Property.forString("Dataset Name", //$NON-NLS-1$
			"The dataset name written into the SAS7BDAT header (max 32 characters).", ""); //$NON-NLS-1$ //$NON-NLS-2$

	/** File label written into the BDAT header. */
	public static final Property FILE_LABEL = Property.forString("File Label", //$NON-NLS-1$
			"The file label written into the SAS7BDAT header.", ""); //$NON-NLS-1$ //$NON-NLS-2$

	/** Character set used to encode
	 * <ul>
	 * <li>string values</li>
	 * <li>column names, labels and formats</li>
	 * <li>dataset name and label</li>
	 * </ul>
	 */
	public static final Property CHARSET = Property.forString( "Charset", //$NON-NLS-1$
			"The character set used for encoding string values.", //$NON-NLS-1$
			StandardCharsets.UTF_8.toString());

	/**
	 * export reads only these three keys from the property map.
	 */
	private static final List<Property> PROPERTIES = List.of(DATASET_NAME, FILE_LABEL, CHARSET);

	/** Amount of rows that need to pass before an event is triggered. */
	@Getter
	@Setter
	private int eventBlockSize = 7845;

	public BdatTableExporter() {
		super(PROPERTIES);
	}

	/**
	 * A null or empty aColumns exports every column. A null property map counts as empty. An
	 * unknown charset fails before any event and before the file is opened. Later failures fire
	 * EXPORT_FAILED and rethrow the same exception.
	 */
	@Override
	public void export(IDataTable aTable, FileInfo aInfo, Map<Property, String> aProperties, Path aPath,
			int... aColumns) throws IOException, IndexOutOfBoundsException {

		// Determine columns
		int[] cols = aColumns;
		if (CDT.isEmptyOrNull(cols)) {
			cols = aTable.getMetaData().getAllColumns().mapToInt(DataTableColumnMeta::getIndex).toArray();
		}

		Map<Property, String> props = aProperties != null ? aProperties : Collections.emptyMap();
		// Resolved before the stream is opened, so an unknown charset leaves an existing file
		// untouched.
		Charset charset = retrieveCharset(props);

		fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.EXPORT_STARTED, 0L);

		// Without options the file is created, or truncated to zero length if it exists.
		try (OutputStream stream = Files.newOutputStream(aPath)) {

			WriterBdat writer = new WriterBdat();

			// Header metadata — fall back to table meta when the property is blank
			String tableName = getStringValue(DATASET_NAME, props.get(DATASET_NAME));
			// If both the property and the meta name are empty, or the meta name is null,
			// setDatasetName is never called.
			if (tableName.isEmpty()) {
				tableName = aTable.getMetaData().getName();
			}
			if ((tableName != null) && !tableName.isEmpty()) {
				writer.setDatasetName(tableName);
			}

			String tableLabel = getStringValue(FILE_LABEL, props.get(FILE_LABEL));
			if (tableLabel.isEmpty()) {
				tableLabel = aTable.getMetaData().getLabel();
			}
			if ((tableLabel != null) && !tableLabel.isEmpty()) {
				writer.setFileLabel(tableLabel);
			}

			// Encode with the selected charset and tag the file with the corresponding SAS
			// encoding ID. If the charset has no SAS encoding ID, the file will be tagged 0
			// and some non-ASCII characters may not round-trip.
			int sasEncodingId = lookupSasEncodingId(charset);
			writer.setCharset(charset, sasEncodingId);

			// Configure variables
			IDataTableColumnMeta[] columns = aTable.getMetaData().getColumns(cols)
					.toArray(IDataTableColumnMeta[]::new);
			// Thrown inside the try, so EXPORT_FAILED fires and the target is left as the empty
			// file just opened.
			if (columns.length == 0) {
				throw new IOException("Cannot export %s: table has no columns".formatted(aPath.getFileName())); //$NON-NLS-1$
			}
			for (IDataTableColumnMeta col : columns) {
				VariableType varType = mapType(col.getType());
				int width;
				if (varType == VariableType.CHARACTER) {
					// Width counts encoded bytes, not characters: "é" is one character but two
					// bytes in UTF-8. A column with no strings and meta length 0 would get width
					// 0, hence the lower clamp. 32767 bytes is the upper limit for a SAS character
					// variable.
					width = calculateWidth(col, aTable.getColumn(col.getIndex()), charset);
					// Clamp character width to 1..32767
					width = Math.max(width, 1);
					width = Math.min(width, SasExportLimits.BDAT.maxCharWidth());
				} else {
					width = DEFAULT_NUMERIC_WIDTH; // ignores the column length
				}
				// Variables are added in the order of columns, and that is also the slot order in
				// each row array.
				WriterVariable variable = writer.addVariable(col.getName(), varType, width);
				String format = col.getDisplayFormat();
				if ((format != null) && !format.isEmpty()) {
					variable.setFormat(format);
				}
				String label = col.getLabel();
				if ((label != null) && !label.isEmpty()) {
					variable.setLabel(label);
				}
			}

			// Write
			long rowCount = aTable.getRowCount();
			// The row count is fixed before any row is written. Exactly rowCount rows follow.
			writer.beginWrite(stream, rowCount);
			fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.METADATA_EXPORTED, 0L);
			// One array is reused for all rows. Every slot is overwritten before each writeRow.
			Object[] rowValues = new Object[columns.length];
			for (long idx = 0; idx < rowCount; idx++) {
				IDataTableRow row = aTable.getRow(idx);
				for (int c = 0; c < columns.length; c++) {
					// Values are read by cols[c] while variables came from columns[c]. This relies
					// on getColumns(cols) keeping the order of cols.
					rowValues[c] = extractValue(row.getValue(cols[c]));
				}
				writer.writeRow(rowValues);
				// Progress is reported every eventBlockSize rows, skipping row 0. With 7845,
				// events fire at idx 7845, 15690 and so on. eventBlockSize must be positive,
				// because 0 throws ArithmeticException.
				if ((idx > 0) && ((idx % eventBlockSize) == 0)) {
					fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.ROW_EXPORTED, idx);
				}
			}
			writer.endWrite();
			// Plain fireEvent is used here, so once endWrite has finished an abort can no longer
			// fail the export.
			fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_DONE, rowCount);
		} catch (IOException | RuntimeException ex) {
			// Fired for I/O and runtime failures alike, before the original exception is rethrown
			// unchanged.
			fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_FAILED, 0L);
			throw ex;
		}
	}

	/**
	 * Only STRING becomes character. Every other type is written as numeric.
	 */
	private static VariableType mapType(DataValueType type) {
		if (type == DataValueType.STRING) {
			return VariableType.CHARACTER;
		}
		return VariableType.NUMERIC;
	}

	/**
	 * Calculates the column size in bytes.
	 * @param aCharset the charset used to encode the string values for byte counting
	 */
	private static int calculateWidth(IDataTableColumnMeta aMeta, IDataTableColumn aColumn, Charset aCharset) {
		// Only String values are measured, in the target charset. With none, the meta length is
		// used and then clamped by the caller.
		return aColumn.getValues()
				.filter(v -> v instanceof String)
				.mapToInt(v -> ((String)v).getBytes(aCharset).length)
				.max()
				.orElse(aMeta.getLength());
	}

	/**
	 * Retrieves the charset from the properties or using the default one if unset.
	 *
	 * @param aProperties the exporter properties
	 * @return the charset, never <code>null</code>
	 * @throws IOException in case of unknown charset
	 */
	protected Charset retrieveCharset(Map<Property, String> aProperties) throws IOException {
		String cs = getStringValue(CHARSET, aProperties.get(CHARSET));
		try {
			// Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException,
			// both IllegalArgumentException subclasses, and also IllegalArgumentException for a
			// null name.
			return Charset.forName(cs);
		} catch (IllegalArgumentException ex) {
			throw new IOException("Unknown charset: " + cs, ex);
		}
	}

	/**
	 * Finds the smallest SAS character-encoding ID whose Java charset name
	 * equals the supplied charset. Returns {@code 0} (SAS default) when no
	 * known encoding ID matches — non-ASCII characters in the file may then
	 * not round-trip correctly.
	 */
	static int lookupSasEncodingId(Charset aCharset) {
		// Only the canonical name() is compared, ignoring case. A table entry spelled as an alias
		// will not match.
		String name = aCharset.name();
		// Keys are compared unsigned, so (byte) -128 ranks as 128, above 127. Keeping the smallest
		// makes the result independent of map iteration order when several IDs share a name.
		Byte best = null;
		for (Map.Entry<Byte, String> e : BdatTableProvider.SAS_CHARACTER_ENCODINGS.entrySet()) {
			if (name.equalsIgnoreCase(e.getValue())
					&& (best == null || (e.getKey().byteValue() & 0xFF) < (best.byteValue() & 0xFF))) {
				best = e.getKey();
			}
		}
		if (best == null) {
			LOGGER.log(System.Logger.Level.WARNING, "No SAS encoding ID known for charset ''{0}''; using 0 (default) in the BDAT header. The file may not round-trip non-ASCII characters correctly.", name);
			return 0;
		}
		// Always in 0..255.
		return best.byteValue() & 0xFF;
	}

	/**
	 * Maps a framework value to the Object expected by {@link WriterBdat#writeRow}.
	 * MissingValue → SAS-encoded missing double.
	 */
	private static Object extractValue(Object raw) {
		// null goes to the writer as is.
		if (raw == null) {
			return null;
		}
		if (raw instanceof MissingValue mv) {
			return toSasMissingNaN(mv);
		}
		if (raw instanceof IDataValue dv) {
			// A missing or invalid value without a MissingValue inside becomes null, not a tagged
			// missing.
			if (dv.isMissingOrInvalid()) {
				Object inner = dv.getValue();
				if (inner instanceof MissingValue innerMissing) {
					return toSasMissingNaN(innerMissing);
				}
				return null;
			}
			return dv.getValue();
		}
		return raw;
	}

	private static double toSasMissingNaN(MissingValue mv) {
		// & 0xFF turns the signed byte into 0..255, e.g. (byte) -1 becomes 255.
		return WriterBdat.missingDouble(mv.getValue() & 0xFF);
	}

}
