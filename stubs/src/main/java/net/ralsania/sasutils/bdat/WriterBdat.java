/*
 * Plain stand-in for the SAS file library's SAS7BDAT writer (net.ralsania.sasutils), which cannot
 * be had here, and no served package writes SAS7BDAT. Its files are NOT SAS7BDAT files; they hold
 * what the exporter hands over, in this layout (numbers big-endian; a string is an unsigned 2-byte
 * length followed by its bytes in the chosen charset):
 *
 *   magic           the ASCII bytes of MAGIC
 *   data-set name   string
 *   file label      string
 *   encoding ID     1 byte, the SAS encoding ID given to setCharset (default 20, UTF-8)
 *   row count       8 bytes
 *   variable count  4 bytes
 *   per variable    name string, type 1 byte (1 numeric, 2 character), width 4 bytes,
 *                   format string, label string
 *   per row         per variable: a number as its 8-byte IEEE double bits (a null is missingDouble
 *                   of '.'), a character value in the charset, blank-padded and cut to the width
 *                   (a null is blanks)
 */
package net.ralsania.sasutils.bdat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Setter;

import net.ralsania.sasutils.VariableType;

/**
 * Writes a table in the stand-in layout above.
 */
public class WriterBdat {
	public static final String MAGIC = "SAS7BDAT STAND-IN";

	private final List<WriterVariable> variables = new ArrayList<>();
	@Setter
	private String datasetName = "";
	@Setter
	private String fileLabel = "";
	private Charset charset = StandardCharsets.UTF_8;
	private int encodingId = 20;
	private DataOutputStream out;

	public void setCharset(Charset aCharset, int aEncodingId) {
		charset = aCharset;
		encodingId = aEncodingId;
	}

	public WriterVariable addVariable(String aName, VariableType aType, int aWidth) {
		WriterVariable variable = new WriterVariable(aName, aType, aWidth);
		variables.add(variable);
		return variable;
	}

	public void beginWrite(OutputStream aStream, long aRowCount) throws IOException {
		out = new DataOutputStream(aStream);
		out.write(MAGIC.getBytes(StandardCharsets.US_ASCII));
		string(datasetName);
		string(fileLabel);
		out.writeByte(encodingId);
		out.writeLong(aRowCount);
		out.writeInt(variables.size());
		for (WriterVariable v : variables) {
			string(v.name);
			out.writeByte(v.type == VariableType.NUMERIC ? 1 : 2);
			out.writeInt(v.width);
			string(v.format);
			string(v.label);
		}
	}

	public void writeRow(Object[] aValues) throws IOException {
		for (int i = 0; i < variables.size(); i++) {
			WriterVariable v = variables.get(i);
			if (v.type == VariableType.NUMERIC) {
				double d = aValues[i] == null ? missingDouble('@') : ((Number) aValues[i]).doubleValue();
				out.writeLong(Double.doubleToRawLongBits(d));
			} else {
				byte[] bytes = aValues[i] == null ? new byte[0] : aValues[i].toString().getBytes(charset);
				byte[] cell = Arrays.copyOf(bytes, v.width);
				Arrays.fill(cell, Math.min(bytes.length, v.width), v.width, (byte) ' ');
				out.write(cell);
			}
		}
	}

	public void endWrite() throws IOException {
		out.flush();
	}

	/**
	 * The SAS missing value for a MissingValue byte (0x40 {@code .}, 0x3C {@code ._}, 0x41–0x5A
	 * {@code .A}–{@code .Z}, any other {@code .}): a NaN with the inverted tag in bits 40–47.
	 */
	public static double missingDouble(int aCode) {
		int tag = aCode == 0x3C ? '_' : (aCode >= 'A') && (aCode <= 'Z') ? aCode : '.';
		return Double.longBitsToDouble(0xFFFF_0000_0000_0000L | ((~tag & 0xFFL) << 40));
	}

	private void string(String aText) throws IOException {
		byte[] bytes = aText.getBytes(charset);
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
