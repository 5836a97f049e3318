/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.impl.exporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.io.Property;

/**
 * Base of the exporters: their properties and progress listeners.
 */
public abstract class AbstractDataTableExporter implements IDataTableExporter {
	private final List<Property> properties;
	private final List<Consumer<ExportProgressEvent>> listeners = new ArrayList<>();

	protected AbstractDataTableExporter(List<Property> aProperties) {
		properties = aProperties;
	}

	@Override
	public void addProgressListener(Consumer<ExportProgressEvent> aListener) {
		listeners.add(aListener);
	}

	/** The value, or the property's default when the value is null. */
	protected String getStringValue(Property aProperty, String aValue) {
		return aValue != null ? aValue : aProperty.defaultValue();
	}

	protected boolean getBooleanValue(Property aProperty, String aValue) {
		return Boolean.parseBoolean(getStringValue(aProperty, aValue));
	}

	protected ExportProgressEvent fireEvent(IDataTable aTable, ExportProgressEvent.EventType aType, long aRows) {
		ExportProgressEvent event = new ExportProgressEvent(aTable, aType, aRows);
		listeners.forEach(l -> l.accept(event));
		return event;
	}

	/** Fires the event; throws when a listener asked to abort. */
	protected void fireEventAndFailOnAbort(IDataTable aTable, ExportProgressEvent.EventType aType, long aRows)
			throws IOException {
		if (fireEvent(aTable, aType, aRows).isAbort()) {
			throw new IOException("Export aborted at " + aType);
		}
	}
}
