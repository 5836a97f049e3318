/*
 * Holds one observation's raw record bytes and decodes a column's value on demand through that
 * column's parser.
 */
package net.ralsania.datatable.provider.sas.xpt;

import java.util.List;

import lombok.Getter;

public class XptObservation {
    @Getter
    private final List<XptVarParser> parsers;
    private final byte[] buffer;

    public XptObservation(List<XptVarParser> aParsers, byte[] aBuffer) {
        parsers = aParsers;
        buffer = aBuffer;
    }

    /**
     * The index selects the parser. Nothing is cached, so each call decodes the buffer again.
     */
    public Object getValue(int aIndex) {
        return parsers.get(aIndex).getValue(buffer);
    }
}
