/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.io;

/**
 * A file type: its extension, description and identifier.
 */
public record FileInfo(String extension, String description, String id) {

	public static FileInfo createFor(String aExtension, String aDescription, String aId) {
		return new FileInfo(aExtension, aDescription, aId);
	}

	/** Whether the name ends with this type's extension, ignoring case. */
	public boolean matches(String aName) {
		return aName.toLowerCase().endsWith("." + extension.toLowerCase());
	}
}
