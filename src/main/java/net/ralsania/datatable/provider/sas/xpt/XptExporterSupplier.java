/*
 * Registers the xpt file type with the exporter framework by passing its single FileInfo to the
 * superclass, then answers each exporter request that passes the inherited canProvideExporterFor
 * check with a new XptTableExporter, and any other request with null.
 */
package net.ralsania.datatable.provider.sas.xpt;

import java.util.List;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;

/**
 * Supplies exporter for the <i>XPT</i> file type.
 *
 */
public class XptExporterSupplier extends AbstractExporterSupplier {

	private static final String ID_FI_XPT = "d7778c0f-a704-4540-92cf-8bfb72baa71b"; //$NON-NLS-1$

	public static final FileInfo FI_XPT = FileInfo.createFor("xpt", "SAS v5 Xport Format", ID_FI_XPT); //$NON-NLS-1$ //$NON-NLS-2$

	public static final List<FileInfo> FIS = List.of(FI_XPT);

	public XptExporterSupplier() {
		super(FIS);
	}

	@Override
	public IDataTableExporter getDataTableExporter(String aFileName, FileInfo aInfo) {
		if (canProvideExporterFor(aFileName, aInfo)) {
			// A new exporter is made per call, so an eventBlockSize set on one instance never
			// carries over to another.
			return new XptTableExporter();
		}
		return null;
	}

}
