/*
 * Stand-in for the SAS file library (net.ralsania.sasutils), which cannot be had here:
 * only the members that the plug-in calls.
 */
package net.ralsania.sasutils.xpt;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import net.ralsania.sasutils.VariableType;

/**
 * A variable that {@link WriterXpt} writes.
 */
@RequiredArgsConstructor
public class WriterXptVariable {
	final String name;
	final VariableType type;
	final int width;
	@Setter
	String format = "";
	@Setter
	String label = "";
}
