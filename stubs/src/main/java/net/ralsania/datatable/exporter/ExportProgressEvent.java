/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.exporter;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import net.ralsania.datatable.IDataTable;

/**
 * The progress of an export; a listener sets {@code abort} to stop it.
 */
@Getter
@RequiredArgsConstructor
public class ExportProgressEvent {

	/** What happened. */
	public enum EventType {
		EXPORT_STARTED, METADATA_EXPORTED, ROW_EXPORTED, EXPORT_DONE, EXPORT_FAILED
	}

	private final IDataTable table;
	private final EventType type;
	private final long rows;
	@Setter
	private boolean abort;
}
