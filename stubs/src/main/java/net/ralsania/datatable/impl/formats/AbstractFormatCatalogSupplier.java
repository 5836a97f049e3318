/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.impl.formats;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.formats.IFormatCatalogSupplier;
import net.ralsania.datatable.io.FileInfo;

/**
 * Base of the format catalog suppliers: the file types that they read.
 */
public abstract class AbstractFormatCatalogSupplier implements IFormatCatalogSupplier {
	private final List<FileInfo> fileInfos;

	protected AbstractFormatCatalogSupplier(List<FileInfo> aFileInfos) {
		fileInfos = aFileInfos;
	}

	/** By the file info when one is given, else by the extension that the URI ends with. */
	protected boolean canProvideFor(URI aUri, FileInfo aFileInfo) {
		return aFileInfo != null ? fileInfos.contains(aFileInfo)
				: fileInfos.stream().anyMatch(fi -> fi.matches(aUri.getSchemeSpecificPart()));
	}
}
