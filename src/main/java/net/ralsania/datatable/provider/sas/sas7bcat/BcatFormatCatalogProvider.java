/*
 * Loads a SAS7BCAT catalog as a format catalog: provide resolves the URI to a local file,
 * getFormatCatalog parses it with Sas7bcatReader, and each parsed entry becomes a ValueFormat
 * whose keys and values pass through CDT.tri.
 */
package net.ralsania.datatable.provider.sas.sas7bcat;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.IFormatCatalogSupplier;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.formats.AbstractFormatCatalogProvider;
import net.ralsania.datatable.impl.formats.CustomFormatCatalog;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.sasutils.bcat.Sas7bcatReader;

import org.jspecify.annotations.Nullable;

public class BcatFormatCatalogProvider extends AbstractFormatCatalogProvider {

	public BcatFormatCatalogProvider() {
		super();
	}

	public BcatFormatCatalogProvider(IFormatCatalogSupplier aSupplier) {
		super(aSupplier);
	}

	@Override
	public IFormatCatalog provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
		if ("file".equalsIgnoreCase(aUri.getScheme())) {
			return getFormatCatalog(new File(aUri));
		}
		// Non-file URIs are fetched into a local file, which is deleted right after parsing;
		// deleteOnExit covers the case where that deletion fails.
		File f = downloadToFile(aUri);
		try {
			f.deleteOnExit();
			return getFormatCatalog(f);
		}
		finally {
			// A failed cleanup is swallowed so that it cannot replace the parsed catalog or the
			// parse error.
			try {
				Files.deleteIfExists(f.toPath());
			}
			catch (IOException e) {
				// Ignore
			}
		}
	}

	public @Nullable IFormatCatalog getFormatCatalog(File aCatalogFile) throws IOException {
		// Returns null instead of throwing when the path is missing or is not a regular file, and
		// provide passes that null on.
		if (! aCatalogFile.isFile()) {
			return null;
		}
		Map<String, Map<String, String>> formats = Sas7bcatReader.parse(aCatalogFile.toPath());
		CustomFormatCatalog res = new CustomFormatCatalog();
		formats.entrySet().stream().map(this::mapFormat).forEach(res::addFormat);
		return res;
	}

	private IDataFormat mapFormat(Map.Entry<String, Map<String, String>> aFormat) {
		Map<String, String> vfm = new HashMap<String, String>();
		aFormat.getValue().forEach((k, v) -> vfm.put(CDT.tri(k), CDT.tri(v)));
		return new ValueFormat(aFormat.getKey(), vfm);
	}

}
