/*
 * Holds one row's raw bytes and decodes a value on demand with the parser at the same column
 * index.
 */
package net.ralsania.datatable.provider.sas.sas7bdat;

import java.util.List;

import lombok.Getter;

public class BdatObservation {

	@Getter
	private final List<BdatVarParser> parsers;
	private final byte[] buffer;

	public BdatObservation(List<BdatVarParser> aParsers, byte[] aBuffer) {
		this.parsers = aParsers;
		this.buffer = aBuffer;
	}

	public Object getValue(int aIndex) {
		return this.parsers.get(aIndex).getValue(this.buffer);
	}
}
