/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The metadata of a table; a column's index is its position in the column list.
 */
@AllArgsConstructor
public class DataTableMetaData {
	@Getter
	private final String name;
	@Getter
	private final String label;
	private final List<DataTableColumnMeta> columns;

	public Stream<DataTableColumnMeta> getAllColumns() {
		return columns.stream();
	}

	/**
	 * The columns in the order of the indexes given; an unknown index throws
	 * IndexOutOfBoundsException.
	 */
	public Stream<DataTableColumnMeta> getColumns(int... aIndexes) {
		return Arrays.stream(aIndexes).mapToObj(columns::get);
	}
}
