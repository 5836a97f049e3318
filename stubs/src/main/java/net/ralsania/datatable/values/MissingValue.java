/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.values;

/**
 * The kinds of missing value: SAS {@code .} ({@link #MIS}), {@code ._} ({@link #MIS__}) and
 * {@code .A} to {@code .Z}, each with its byte.
 */
public enum MissingValue {
	MIS(0x40), MIS__(0x3C),
	MIS_A(0x41), MIS_B(0x42), MIS_C(0x43), MIS_D(0x44), MIS_E(0x45), MIS_F(0x46), MIS_G(0x47),
	MIS_H(0x48), MIS_I(0x49), MIS_J(0x4A), MIS_K(0x4B), MIS_L(0x4C), MIS_M(0x4D), MIS_N(0x4E),
	MIS_O(0x4F), MIS_P(0x50), MIS_Q(0x51), MIS_R(0x52), MIS_S(0x53), MIS_T(0x54), MIS_U(0x55),
	MIS_V(0x56), MIS_W(0x57), MIS_X(0x58), MIS_Y(0x59), MIS_Z(0x5A),
	MIS_UNKNOWN(0x3F);

	private final byte value;

	MissingValue(int aValue) {
		value = (byte) aValue;
	}

	public byte getValue() {
		return value;
	}

	/** A NaN that carries this constant's byte in its low bits. */
	public double asDouble() {
		return Double.longBitsToDouble(0x7FF8_0000_0000_0000L | (value & 0xFF));
	}

	/** The constant with the given byte, else {@link #MIS_UNKNOWN}. */
	public static MissingValue forValue(int aValue) {
		for (MissingValue mv : values()) {
			if (mv.value == (byte) aValue) {
				return mv;
			}
		}
		return MIS_UNKNOWN;
	}
}
