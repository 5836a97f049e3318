package net.ralsania.datatable.provider.sas.xpt;

import java.nio.charset.Charset;

import net.ralsania.datatable.values.MissingValue;
import net.ralsania.sasutils.VariableType;
import net.ralsania.sasutils.xpt.VariableXpt;

/**
 * A parser for a variable.
 */
public class XptVarParser {
    private VariableXpt variable;
    private VariableType type;
    private int length;
    private int offset;

    private Charset charset;

    public XptVarParser(VariableXpt aVariable, int aOffset, Charset aCharset) {
        variable = aVariable;
        type = variable.getType();
        offset = aOffset;
        length = variable.getLength().shortValue();
        charset = aCharset;
    }

    /**
     * Dispatches on the variable type; any type other than NUMERIC or CHARACTER throws
     * IllegalStateException.
     */
    public Object getValue(byte[] aBuffer) {
        switch (type) {
        case NUMERIC:
            return parseDouble(aBuffer);
        case CHARACTER:
            return parseString(aBuffer);
        default:
            throw new IllegalStateException("Invalid type: " + type);
        }
    }

    /**
     * Extract a double variable's value from the specified buffer
     * 
     * @param aBuffer A buffer, containing the data that represents the
     *                observation on the basis of the variable has been constructed
     * @return The value of this variable
     */
    public double parseDouble(byte[] aBuffer) {
        return ibmToIeee(aBuffer, offset, variable.getLength().shortValue());
    }

    /**
     * Extract a string variable's value from the specified buffer
     * 
     * @param aBuffer A buffer, containing the data that represents the
     *                observation on the basis of the variable has been constructed
     * @return The value of this variable
     */
    public String parseString(byte[] aBuffer) {
        // Decodes exactly length bytes starting at offset, with no trimming.
        return new String(aBuffer, offset, length, charset);
    }

     /**
     * Converts an IBM format floating-point number (stored in an array
     * of bytes) to a Java double.
     * 
     * @param aBuffer The byte buffer
     * @param aOffset The offset of the number in the byte buffer
     * @param aLength The length of the number
     * @return The IBM format floating-point number represented as a double
     */
    public static double ibmToIeee(byte[] aBuffer, int aOffset, int aLength) {
        int sign = (aBuffer[aOffset] & 0x80) != 0 ? 1 : 0;
        int exponent = (aBuffer[aOffset] & 0x7F);
        long mantissa = 0;
        // The first byte holds the sign and a base-16 exponent; the remaining bytes form the
        // mantissa.
        for (int i = 1; i < aLength; i++) {
            mantissa = (mantissa << 8) | (aBuffer[aOffset + i] & 0xFF);
        }

        // Left-aligns shorter numbers into 56 bits, so a length-1 value always has a zero
        // mantissa.
        if (aLength < 8) {
            mantissa <<= (8 - aLength) * 8;
        }

        if (mantissa == 0) {
            // With a zero mantissa the first byte is a marker for signed zero or a missing value;
            // 0x41 to 0x5A map in order starting from MIS_A.
            switch (aBuffer[aOffset] & 0xFF) {
                case 0x00: return 0.0;
                case 0x80: return -0.0;
                case 0x2E: return MissingValue.MIS.asDouble();
                case 0x5F: return MissingValue.MIS__.asDouble();
                default:
                    if (aBuffer[aOffset] >= 0x41 && aBuffer[aOffset] <= 0x5A) {
                        int diff = (aBuffer[aOffset] - 0x41);
                        int mv = MissingValue.MIS_A.getValue() + diff;
                        return MissingValue.forValue(mv).asDouble();
                    }
                    return MissingValue.MIS_UNKNOWN.asDouble();
            }
        }
        
        // Convert ibm number to double: multiply mantissa with
        // 16 ^ (exponent-64)
        double value = mantissa / Math.pow(2, 56);
        // Example: bytes 41 10 00 00 00 00 00 00 give mantissa 2^52, 2^52 / 2^56 = 1/16, times
        // 16^1 = 1.0.
        value *= Math.pow(16, exponent - 64);

        return sign != 0 ? -value : value;
    }
}
