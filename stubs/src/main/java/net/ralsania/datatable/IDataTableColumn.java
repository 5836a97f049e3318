/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable;

import java.util.stream.Stream;

/**
 * One column of a table.
 */
public interface IDataTableColumn {

	/** The cell values, top to bottom. */
	Stream<Object> getValues();
}
