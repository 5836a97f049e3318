/*
 * Registers the sas7bdat file type with the exporter framework by passing its single FileInfo to
 * the superclass, then answers each exporter request that passes the inherited
 * canProvideExporterFor check with a new BdatTableExporter, and any other request with null.
 */
package net.ralsania.datatable.provider.sas.sas7bdat;

import java.util.List;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;

/**
 * Supplies exporter for the <i>BDAT</i> file type.
 *
 */
public class BdatExporterSupplier extends AbstractExporterSupplier {

	private static final String ID_FI_BDAT = "28f35f89-d8cf-4ee4-80c3-71faad478064"; //$NON-NLS-1$

	public static final FileInfo FI_BDAT = FileInfo.createFor("sas7bdat", "SAS DataSet v7", ID_FI_BDAT); //$NON-NLS-1$ //$NON-NLS-2$

	public static final List<FileInfo> FIS = List.of(FI_BDAT);

	public BdatExporterSupplier() {
		super(FIS);
	}

	@Override
	public IDataTableExporter getDataTableExporter(String aFileName, FileInfo aInfo) {
		if (canProvideExporterFor(aFileName, aInfo)) {
			// A new exporter is made per call, so an eventBlockSize set on one instance never
			// carries over to another.
			return new BdatTableExporter();
		}
		return null;
	}

}
