/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.help;

/**
 * Small helpers.
 */
public final class CDT {

	private CDT() {
	}

	public static boolean isEmptyOrNull(int[] aArray) {
		return aArray == null || aArray.length == 0;
	}

	/** Cuts the trailing blanks. */
	public static String tri(String aValue) {
		return aValue.replaceFirst(" +$", "");
	}
}
