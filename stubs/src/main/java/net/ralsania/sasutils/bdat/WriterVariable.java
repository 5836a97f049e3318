/*
 * Stand-in for the SAS file library (net.ralsania.sasutils), which cannot be had here:
 * only the members that the plug-in calls.
 */
package net.ralsania.sasutils.bdat;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import net.ralsania.sasutils.VariableType;

/**
 * A variable that {@link WriterBdat} writes.
 */
@RequiredArgsConstructor
public class WriterVariable {
	final String name;
	final VariableType type;
	final int width;
	@Setter
	String format = "";
	@Setter
	String label = "";
}
