/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A plain in-memory table: metadata plus rows of cell values.
 */
@AllArgsConstructor
public class MemoryDataTable implements IDataTable {
	@Getter
	private final DataTableMetaData metaData;
	private final List<Object[]> rows;

	@Override
	public IDataTableColumn getColumn(int aIndex) {
		return () -> rows.stream().map(r -> r[aIndex]);
	}

	@Override
	public long getRowCount() {
		return rows.size();
	}

	@Override
	public IDataTableRow getRow(long aIndex) {
		Object[] row = rows.get((int) aIndex);
		return c -> row[c];
	}
}
