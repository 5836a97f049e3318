/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.values;

/**
 * The type of a column's values.
 */
public enum DataValueType {
	STRING,
	DOUBLE
}
