/*
 * Stand-in for the data-table framework that loads this plug-in (it cannot be had here):
 * only the members that the plug-in calls.
 */
package net.ralsania.datatable.impl.formats;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.ralsania.datatable.formats.IFormatCatalogProvider;
import net.ralsania.datatable.formats.IFormatCatalogSupplier;

/**
 * Base of the format catalog providers.
 */
public abstract class AbstractFormatCatalogProvider implements IFormatCatalogProvider {
	private final IFormatCatalogSupplier supplier;

	protected AbstractFormatCatalogProvider() {
		this(null);
	}

	protected AbstractFormatCatalogProvider(IFormatCatalogSupplier aSupplier) {
		supplier = aSupplier;
	}

	/** Copies what the URI serves into a temporary file. */
	protected File downloadToFile(URI aUri) throws IOException {
		File file = File.createTempFile("catalog", ".tmp");
		try (InputStream in = aUri.toURL().openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}
}
