/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.io;

/**
 * An option of an exporter, with its default value as text.
 */
public record Property(String name, String description, String defaultValue) {

	public static Property forString(String aName, String aDescription, String aDefault) {
		return new Property(aName, aDescription, aDefault);
	}

	public static Property forBoolean(String aName, String aDescription, boolean aDefault) {
		return new Property(aName, aDescription, String.valueOf(aDefault));
	}
}
