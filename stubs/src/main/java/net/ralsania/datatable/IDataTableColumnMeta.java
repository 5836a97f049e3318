/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable;

import net.ralsania.datatable.values.DataValueType;

/**
 * The metadata of one column.
 */
public interface IDataTableColumnMeta {

	int getIndex();

	String getName();

	String getLabel();

	String getDisplayFormat();

	DataValueType getType();

	int getLength();
}
