/*
 * Tests reading a tab-separated format catalog into ValueFormats, both from a plain file and from
 * an entry inside a zip reached through a jar: URI. The provide helper flattens the catalog into a
 * map from format name to values for comparison. It passes a null catalog through, which the
 * missing-file case relies on.
 */
package net.ralsania.datatable.provider.sas.sas7bcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.provider.sas.xpt.XptExporterSupplier;

class BcatFormatCatalogProviderTest {
	/**
	 * Each line holds a format name, a value and a label separated by tabs. EXPECTED shows that
	 * trailing blanks are cut from values and labels, as with 'M  ' and 'Male  '.
	 */
	private static final String CATALOG = "SEX\tM  \tMale  \nSEX\tF\tFemale\nYN\t1\tYes \n";
	private static final Map<String, Map<String, String>> EXPECTED = Map.of(
			"SEX", Map.of("M", "Male", "F", "Female"), "YN", Map.of("1", "Yes"));

	@TempDir
	Path dir;

	private static Map<String, Map<String, String>> provide(URI aUri) throws IOException {
		IFormatCatalog catalog = new BcatFormatCatalogSupplier().getProvider(aUri, null).provide(aUri, null);
		return catalog == null ? null : catalog.getFormats().stream().map(ValueFormat.class::cast)
				.collect(Collectors.toMap(ValueFormat::getName, ValueFormat::getValues));
	}

	@Test
	void provideReadsFileInPlaceAndOtherSchemesDownloaded() throws IOException {
		Path file = Files.writeString(dir.resolve("f.sas7bcat"), CATALOG);
		assertEquals(EXPECTED, provide(file.toUri()));

		Path zip = dir.resolve("c.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("f.sas7bcat"));
			out.write(CATALOG.getBytes());
		}
		// The jar: URI names the entry inside the zip, so the same catalog must be found through a
		// URI that is not a plain file path.
		assertEquals(EXPECTED, provide(URI.create("jar:" + zip.toUri() + "!/f.sas7bcat")));
	}

	@Test
	void missingFileGivesNullAndUnhandledGivesNoProvider() throws IOException {
		assertNull(provide(dir.resolve("missing.sas7bcat").toUri()));
		BcatFormatCatalogSupplier supplier = new BcatFormatCatalogSupplier();
		// The supplier declines a file that is not a catalog and also declines when it is given
		// the XPT file info.
		assertNull(supplier.getProvider(dir.resolve("f.csv").toUri(), null));
		assertNull(supplier.getProvider(dir.resolve("f.sas7bcat").toUri(), XptExporterSupplier.FI_XPT));
	}
}
