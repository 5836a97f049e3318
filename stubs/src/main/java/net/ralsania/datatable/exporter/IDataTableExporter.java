/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.exporter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;

/**
 * Writes a table to a file.
 */
public interface IDataTableExporter {

	/** Writes the given columns, or all of them when none are given. */
	void export(IDataTable aTable, FileInfo aInfo, Map<Property, String> aProperties, Path aPath, int... aColumns)
			throws IOException, IndexOutOfBoundsException;

	void addProgressListener(Consumer<ExportProgressEvent> aListener);
}
