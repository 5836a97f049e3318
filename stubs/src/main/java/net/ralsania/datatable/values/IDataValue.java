/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.values;

/**
 * A cell value that may be missing or invalid.
 */
public interface IDataValue {

	boolean isMissingOrInvalid();

	Object getValue();
}
