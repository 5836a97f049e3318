/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.ralsania.datatable.values.DataValueType;

/**
 * Plain column metadata.
 */
@Getter
@AllArgsConstructor
public class DataTableColumnMeta implements IDataTableColumnMeta {
	private final int index;
	private final String name;
	private final String label;
	private final String displayFormat;
	private final DataValueType type;
	private final int length;
}
