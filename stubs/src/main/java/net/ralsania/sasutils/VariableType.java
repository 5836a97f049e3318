/*
 * Stand-in for the SAS file library (net.ralsania.sasutils), which cannot be had here:
 * only the members that the plug-in calls.
 */
package net.ralsania.sasutils;

/**
 * The type of a SAS variable.
 */
public enum VariableType {
	NUMERIC,
	CHARACTER
}
