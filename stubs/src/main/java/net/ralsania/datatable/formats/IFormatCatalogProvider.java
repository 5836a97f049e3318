/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.formats;

import java.io.IOException;
import java.net.URI;

import net.ralsania.datatable.io.FileInfo;

/**
 * Reads a format catalog.
 */
public interface IFormatCatalogProvider {

	IFormatCatalog provide(URI aUri, FileInfo aFileInfo) throws IOException;
}
