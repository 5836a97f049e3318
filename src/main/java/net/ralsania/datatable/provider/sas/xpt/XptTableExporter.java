package net.ralsania.datatable.provider.sas.xpt;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.sasutils.VariableType;
import net.ralsania.sasutils.xpt.WriterXpt;
import net.ralsania.sasutils.xpt.WriterXptVariable;

/**
 * Writes a {@link IDataTable} to a SAS XPT (*.xpt) file using {@link WriterXpt}.
 * <p>
 * Missing values are mapped to tagged NaN doubles.
 * </p>
 * <p>
 * The dataset name and file label written into the XPT header are taken from the
 * exporter {@link Property properties} when set, otherwise they default to the
 * table's meta {@code Name} and {@code Label}.
 * </p>
 *
 */
public class XptTableExporter extends AbstractDataTableExporter {

	/**
	 * Numeric variables always get 8 bytes, the size of a double.
	 */
	private static final int DEFAULT_NUMERIC_WIDTH = 8;

	/** Dataset name written into the XPT header (max 8 chars). */
	public static final Property DATASET_NAME = Property.forString("Dataset Name", //$NON-NLS-1$
			"The dataset name written into the XPT header (max 8 characters).", ""); //$NON-NLS-1$ //$NON-NLS-2$

	/** File label written into the XPT header (max 40 chars). */
	public static final Property FILE_LABEL = Property.forString("File Label", //$NON-NLS-1$
			"The file label written into the XPT header (max 40 characters).", ""); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * If {@code "true"}, appends a new dataset member to an existing XPT file
	 * instead of replacing it. Ignored when the target file does not yet exist.
	 */
	public static final Property APPEND = Property.forBoolean("Append", //$NON-NLS-1$
			"Append as a new dataset member to an existing XPT file instead of replacing it.", false); //$NON-NLS-1$

	/**
	 * export reads only these three keys. There is no charset property, and strings are measured
	 * as UTF-8.
	 */
	private static final List<Property> PROPERTIES = List.of(DATASET_NAME, FILE_LABEL, APPEND);

	/** Amount of rows that need to pass before an event is triggered. */
	@Getter
	@Setter
	private int eventBlockSize = 7845;

	public XptTableExporter() {
		super(PROPERTIES);
	}

	@Override
	public void export(IDataTable aTable, FileInfo aInfo, Map<Property, String> aProperties, Path aPath,
			int... aColumns) throws IOException, IndexOutOfBoundsException {

		// Determine columns
		int[] cols = aColumns;
		if (CDT.isEmptyOrNull(cols)) {
			cols = aTable.getMetaData().getAllColumns().mapToInt(DataTableColumnMeta::getIndex).toArray();
		}

		Map<Property, String> props = aProperties != null ? aProperties : Collections.emptyMap();
		// Appends only when the property is true and the file already exists. Otherwise the file
		// is created or truncated as usual.
		boolean appendToExisting = getBooleanValue(APPEND, props.get(APPEND)) && Files.exists(aPath);

		fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.EXPORT_STARTED, 0L);

		// APPEND keeps the existing bytes and writes after them. The plain call truncates.
		try (OutputStream stream = appendToExisting
				? Files.newOutputStream(aPath, StandardOpenOption.APPEND)
				: Files.newOutputStream(aPath)) {
			WriterXpt writer = new WriterXpt();

			// Header metadata — fall back to table meta when the property is blank
			String tableName = getStringValue(DATASET_NAME, props.get(DATASET_NAME));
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

			// Configure variables
			IDataTableColumnMeta[] columns = aTable.getMetaData().getColumns(cols)
					.toArray(IDataTableColumnMeta[]::new);
			// Thrown inside the try, so EXPORT_FAILED fires. In append mode the existing bytes
			// stay as they were; otherwise the file is left empty.
			if (columns.length == 0) {
				throw new IOException("Cannot export %s: table has no columns".formatted(aPath.getFileName())); //$NON-NLS-1$
			}
			for (IDataTableColumnMeta col : columns) {
				VariableType varType = mapType(col.getType());
				int width;
				if (varType == VariableType.CHARACTER) {
					// Width is the UTF-8 byte count of toString() of every non-null value, not
					// only strings. For "ab" and "äb" that gives 2 and 3, so the width is 3.
					width = calculateWidth(col, aTable.getColumn(col.getIndex()));
					// Clamp character width to 1..32767
					width = Math.max(width, 1);
					width = Math.min(width, 32767);
				} else {
					width = DEFAULT_NUMERIC_WIDTH; // ignores the column length
				}
				WriterXptVariable variable = writer.addVariable(col.getName(), varType, width);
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
			// The begin call must match how the stream was opened: beginAppend only for a stream
			// opened with APPEND.
			if (appendToExisting) {
				writer.beginAppend(stream, rowCount);
			} else {
				writer.beginWrite(stream, rowCount);
			}
			fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.METADATA_EXPORTED, 0L);
			Object[] rowValues = new Object[columns.length];
			for (long idx = 0; idx < rowCount; idx++) {
				for (int c = 0; c < columns.length; c++) {
					// Values are read by columns[c].getIndex(), so each slot matches the variable
					// added at the same position. getRow is called once per cell.
					rowValues[c] = extractValue(aTable.getRow(idx).getValue(columns[c].getIndex()));
				}

				writer.writeRow(rowValues);
				// Every eventBlockSize rows, skipping row 0. eventBlockSize must be positive,
				// because 0 throws ArithmeticException.
				if ((idx > 0) && ((idx % eventBlockSize) == 0)) {
					fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.ROW_EXPORTED, idx);
				}
			}
			writer.endWrite();
			fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_DONE, rowCount);
		} catch (IOException | RuntimeException ex) {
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
		// Numeric otherwise
		return VariableType.NUMERIC;
	}

	/** Calculates the column size in bytes. */
	private static int calculateWidth(IDataTableColumnMeta aMeta, IDataTableColumn aColumn) {
		// get the max UTF-8 byte length of the string form of all values
		return aColumn.getValues()
				.filter(Objects::nonNull)
				.map(Object::toString)
				.mapToInt(s -> s.getBytes(StandardCharsets.UTF_8).length)
				.max()
				.orElse(aMeta.getLength());
	}

	/**
	 * Maps a framework value to the Object expected by {@link WriterXpt#writeRow}.
	 * MissingValue → tagged NaN double.
	 */
	private static Object extractValue(Object raw) {
		// null goes to the writer as is.
		if (raw == null) {
			return null;
		}
		if (raw instanceof MissingValue mv) {
			return toXptMissing(mv);
		}
		if (raw instanceof IDataValue dv) {
			// A missing or invalid value without a MissingValue inside becomes null, not a tagged
			// NaN.
			if (dv.isMissingOrInvalid()) {
				Object inner = dv.getValue();
				if (inner instanceof MissingValue innerMissing) {
					return toXptMissing(innerMissing);
				}
				return null;
			}
			return dv.getValue();
		}

		return raw;
	}

	/**
	 * Decodes a {@link MissingValue} into a tagged NaN double:
	 * <ul>
	 * <li>0x3C {@code <} → tag 0x5F</li>
	 * <li>0x40 {@code @} → tag 0x2E (canonical {@code .})</li>
	 * <li>0x41..0x5A A–Z → tag = ASCII</li>
	 * </ul>
	 * Anything else returns {@code null}.
	 */
	@SuppressWarnings("boxing")
	private static Object toXptMissing(MissingValue mv) {
		// & 0xFF reads the byte unsigned, so the range checks below see 0..255.
		int b = mv.getValue() & 0xFF;
		if (b == 0x3C) { // '<'
			// The tag 0x5F inverts to 0xA0, giving bits 0xFFFF_A000_0000_0000.
			return sasTaggedNaN((byte)0x5F);
		}
		if (b == 0x40) { // '@'
			return sasTaggedNaN((byte)0x2E);
		}
		if ((b >= 0x41) && (b <= 0x5A)) { // 'A'..'Z'
			return sasTaggedNaN((byte)b);
		}
		// '.' (0x2E) and any byte outside the SAS-standard ranges.
		return null;
	}

	/**
	 * Returns a NaN double carrying the bit-inverted {@code aTagByte} in bits 40..47.
	 * Encoding: {@code 0xFFFF_0000_0000_0000 | (~tag << 40)}.
	 */
	private static double sasTaggedNaN(byte aTagByte) {
		// ~ widens the byte to an int with sign extension, and & 0xFFL keeps only the low 8 bits.
		// For tag 0x2E this gives 0xD1 and bits 0xFFFF_D100_0000_0000.
		long invTag = (~aTagByte) & 0xFFL;
		// The top 16 bits set an all-ones exponent and a non-zero mantissa, so the result is
		// always a NaN with the sign bit set.
		long bits = 0xFFFF_0000_0000_0000L | (invTag << 40);
		return Double.longBitsToDouble(bits);
	}

}
