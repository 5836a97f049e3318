/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.formats;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A format that maps values to labels.
 */
@Getter
@AllArgsConstructor
public class ValueFormat implements IDataFormat {
	private final String name;
	private final Map<String, String> values;
}
