/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.impl.formats;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;

/**
 * A catalog that formats are added to.
 */
public class CustomFormatCatalog implements IFormatCatalog {
	@Getter
	private final List<IDataFormat> formats = new ArrayList<>();

	public void addFormat(IDataFormat aFormat) {
		formats.add(aFormat);
	}
}
