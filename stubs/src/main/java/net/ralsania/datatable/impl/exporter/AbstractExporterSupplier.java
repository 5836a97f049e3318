/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.impl.exporter;

import java.util.List;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.io.FileInfo;

/**
 * Base of the exporter suppliers: the file types that they write.
 */
public abstract class AbstractExporterSupplier {
	private final List<FileInfo> fileInfos;

	protected AbstractExporterSupplier(List<FileInfo> aFileInfos) {
		fileInfos = aFileInfos;
	}

	/** By the file info when one is given, else by the file name's extension. */
	protected boolean canProvideExporterFor(String aFileName, FileInfo aInfo) {
		return aInfo != null ? fileInfos.contains(aInfo) : fileInfos.stream().anyMatch(fi -> fi.matches(aFileName));
	}

	public abstract IDataTableExporter getDataTableExporter(String aFileName, FileInfo aInfo);
}
