/*
 * Stand-in for the SAS file library (net.ralsania.sasutils), which cannot be had here:
 * only the members that the plug-in calls.
 */
package net.ralsania.sasutils.xpt;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.ralsania.sasutils.VariableType;

/**
 * A variable as an XPT NAMESTR record describes it.
 */
@Getter
@AllArgsConstructor
public class VariableXpt {
	private final VariableType type;
	private final Integer length;
}
