/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable;

/**
 * One row of a table.
 */
public interface IDataTableRow {

	Object getValue(int aColumnIndex);
}
