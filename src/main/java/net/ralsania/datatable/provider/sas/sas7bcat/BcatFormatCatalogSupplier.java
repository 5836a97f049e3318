/*
 * Registers the SAS7BCAT file type and hands out a catalog provider for any URI that the inherited
 * canProvideFor accepts.
 */
package net.ralsania.datatable.provider.sas.sas7bcat;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.formats.IFormatCatalogProvider;
import net.ralsania.datatable.impl.formats.AbstractFormatCatalogSupplier;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

public class BcatFormatCatalogSupplier extends AbstractFormatCatalogSupplier {

	private static final String ID_FI_BCAT = "cf3056c6-c1ed-414a-8c6e-9baa4e91e84c";
	public static final FileInfo FI_BCAT = FileInfo.createFor("sas7bcat", "SAS Catalog v7", ID_FI_BCAT);
	public static final List<FileInfo> FIS = List.of(FI_BCAT);

	public BcatFormatCatalogSupplier() {
		super(FIS);
	}

	@Override
	public @Nullable IFormatCatalogProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		// Each accepted request gets a new provider bound to this supplier, while null tells the
		// caller that this supplier cannot handle the URI.
		if (canProvideFor(aUri, aFileInfo)) {
			return new BcatFormatCatalogProvider(this);
		}
		return null;
	}
}
