/*
 * Stand-in for the SAS file library (net.ralsania.sasutils), which cannot be had here: only the
 * members that the plug-in calls, but a real SAS XPORT version 5 writer whose files any XPT
 * reader opens.
 */
package net.ralsania.sasutils.xpt;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Setter;

import net.ralsania.sasutils.VariableType;

/**
 * Writes a SAS transport (XPORT v5) file: a library header and a member, or with
 * {@link #beginAppend} a member alone. Names are cut to 8 characters, labels to 40; numbers
 * are 8-byte IBM floats; character values are UTF-8, blank-padded to the variable's width.
 */
public class WriterXpt {
	private static final int RECORD = 80;
	private static final int NAMESTR = 140;
	private static final byte BLANK = ' ';
	private static final String VERSION = "9.4";
	private static final String OS = "Java";
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("ddMMMyy:HH:mm:ss", Locale.ENGLISH);
	/** A format such as {@code DATE9.}, {@code 8.2} or {@code $CHAR20.}: name, width, decimals. */
	private static final Pattern FORMAT = Pattern.compile("(\\$?\\w*?)(\\d*)(?:\\.(\\d*))?");

	private final List<WriterXptVariable> variables = new ArrayList<>();
	@Setter
	private String datasetName = "DATA";
	@Setter
	private String fileLabel = "";
	private OutputStream out;
	private long written;
	private int observationLength;

	public WriterXptVariable addVariable(String aName, VariableType aType, int aWidth) {
		WriterXptVariable variable = new WriterXptVariable(aName, aType, aWidth);
		variables.add(variable);
		return variable;
	}

	/** Writes the library header and a member's header; XPT records no row count. */
	public void beginWrite(OutputStream aStream, long aRowCount) throws IOException {
		out = aStream;
		String now = now();
		header("LIBRARY ", "0".repeat(30));
		ByteBuffer real = ByteBuffer.allocate(2 * RECORD);
		text(real, 8, "SAS", "SAS", "SASLIB", VERSION, OS);
		text(real, 24, "");
		text(real, 16, now, now);
		text(real, RECORD - 16, "");
		write(real);
		beginMember(now);
	}

	/** Writes a member's header alone, for a stream that ends an existing transport file. */
	public void beginAppend(OutputStream aStream, long aRowCount) throws IOException {
		out = aStream;
		beginMember(now());
	}

	private void beginMember(String aNow) throws IOException {
		header("MEMBER  ", "00000000000000000160000000%04d".formatted(NAMESTR));
		header("DSCRPTR ", "0".repeat(30));
		ByteBuffer member = ByteBuffer.allocate(2 * RECORD);
		text(member, 8, "SAS", datasetName, "SASDATA", VERSION, OS);
		text(member, 24, "");
		text(member, 16, aNow, aNow, "");
		text(member, 40, fileLabel);
		text(member, 8, "");
		write(member);
		header("NAMESTR ", "000000%04d00000000000000000000".formatted(variables.size()));
		ByteBuffer namestr = ByteBuffer.allocate((variables.size() * NAMESTR + RECORD - 1) / RECORD * RECORD);
		int position = 0;
		for (int i = 0; i < variables.size(); i++) {
			WriterXptVariable v = variables.get(i);
			Matcher format = FORMAT.matcher(v.format);
			boolean parsed = format.matches();
			namestr.putShort((short) (v.type == VariableType.NUMERIC ? 1 : 2)).putShort((short) 0)
					.putShort((short) v.width).putShort((short) (i + 1));
			text(namestr, 8, v.name);
			text(namestr, 40, v.label);
			text(namestr, 8, parsed ? format.group(1) : v.format);
			namestr.putShort(parsed ? number(format.group(2)) : 0).putShort(parsed ? number(format.group(3)) : 0)
					.putShort((short) 0).put(new byte[2]);
			text(namestr, 8, "");
			namestr.putShort((short) 0).putShort((short) 0).putInt(position).put(new byte[NAMESTR - 88]);
			position += v.width;
		}
		text(namestr, namestr.remaining(), "");
		write(namestr);
		header("OBS     ", "0".repeat(30));
		observationLength = position;
	}

	/**
	 * Writes one observation: a null number is {@code .}, a NaN is the SAS missing value whose
	 * inverted tag it holds in bits 40–47; a null string is blanks.
	 */
	public void writeRow(Object[] aValues) throws IOException {
		ByteBuffer observation = ByteBuffer.allocate(observationLength);
		for (int i = 0; i < variables.size(); i++) {
			WriterXptVariable v = variables.get(i);
			if (v.type == VariableType.NUMERIC) {
				observation.put(ibm((Number) aValues[i]), 0, v.width);
			} else {
				text(observation, v.width, aValues[i] == null ? "" : aValues[i].toString());
			}
		}
		write(observation);
	}

	/** Blank-pads the last record and flushes. */
	public void endWrite() throws IOException {
		int rest = (int) (written % RECORD);
		if (rest > 0) {
			ByteBuffer padding = ByteBuffer.allocate(RECORD - rest);
			text(padding, padding.capacity(), "");
			write(padding);
		}
		out.flush();
	}

	/** An 8-byte IBM hexadecimal float, or a missing value: its tag byte followed by zeros. */
	private static byte[] ibm(Number aValue) {
		byte[] ibm = new byte[8];
		if (aValue == null) {
			ibm[0] = '.';
			return ibm;
		}
		long bits = Double.doubleToRawLongBits(aValue.doubleValue());
		if (Double.isNaN(aValue.doubleValue())) {
			int tag = ~(int) (bits >>> 40) & 0xFF;
			ibm[0] = (byte) ((tag == '.') || (tag == '_') || ((tag >= 'A') && (tag <= 'Z')) ? tag : '.');
			return ibm;
		}
		int sign = bits < 0 ? 0x80 : 0;
		int binaryExponent = (int) ((bits >>> 52) & 0x7FF) - 1023;
		// value = fraction * 16^(exponent - 64), with 1/16 <= fraction < 1 held in 56 bits
		int exponent = Math.floorDiv(binaryExponent, 4) + 1 + 64;
		if ((binaryExponent == -1023) || (exponent < 0)) {
			ibm[0] = (byte) sign; // zero; subnormals and anything below 16^-64 underflow to it
			return ibm;
		}
		long fraction = ((bits & 0xF_FFFF_FFFF_FFFFL) | (1L << 52)) << Math.floorMod(binaryExponent, 4);
		ibm[0] = (byte) (sign | exponent);
		for (int i = 1; i < 8; i++) {
			ibm[i] = (byte) (fraction >>> (8 * (7 - i)));
		}
		return ibm;
	}

	private static short number(String aDigits) {
		return (aDigits == null) || aDigits.isEmpty() ? 0 : Short.parseShort(aDigits);
	}

	private static String now() {
		return LocalDateTime.now().format(DATE_TIME).toUpperCase(Locale.ENGLISH);
	}

	/** Puts each text in UTF-8, cut or blank-padded to the length. */
	private static void text(ByteBuffer aBuffer, int aLength, String... aTexts) {
		for (String text : aTexts) {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			int length = Math.min(bytes.length, aLength);
			aBuffer.put(bytes, 0, length);
			for (int i = length; i < aLength; i++) {
				aBuffer.put(BLANK);
			}
		}
	}

	private void header(String aName, String aNumbers) throws IOException {
		write(ByteBuffer.wrap(("HEADER RECORD*******" + aName + "HEADER RECORD!!!!!!!" + aNumbers + "  ")
				.getBytes(StandardCharsets.US_ASCII)));
	}

	private void write(ByteBuffer aBuffer) throws IOException {
		out.write(aBuffer.array());
		written += aBuffer.capacity();
	}
}
