/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.formats;

import java.util.List;

/**
 * A catalog of formats.
 */
public interface IFormatCatalog {

	List<IDataFormat> getFormats();
}
