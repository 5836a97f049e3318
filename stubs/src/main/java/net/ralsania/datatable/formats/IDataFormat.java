/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.formats;

/**
 * A display format.
 */
public interface IDataFormat {

	String getName();
}
