/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.formats;

import java.net.URI;

import net.ralsania.datatable.io.FileInfo;

/**
 * Gives a provider for the catalogs that it handles, else null.
 */
public interface IFormatCatalogSupplier {

	IFormatCatalogProvider getProvider(URI aUri, FileInfo aFileInfo);
}
