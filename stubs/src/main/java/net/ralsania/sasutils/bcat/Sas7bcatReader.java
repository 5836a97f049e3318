/*
 * Plain stand-in for the SAS file library's format catalog reader (net.ralsania.sasutils), which
 * cannot be had here, and no served package reads .sas7bcat. It reads NOT real catalogs but a
 * text layout: UTF-8, one line per value, FORMAT<TAB>value<TAB>label.
 */
package net.ralsania.sasutils.bcat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a format catalog in the stand-in layout above.
 */
public final class Sas7bcatReader {

	private Sas7bcatReader() {
	}

	/**
	 * Format name → value → label, formats and values in the file's order; a line without three
	 * fields is an IOException that names its line number.
	 */
	public static Map<String, Map<String, String>> parse(Path aPath) throws IOException {
		Map<String, Map<String, String>> formats = new LinkedHashMap<>();
		List<String> lines = Files.readAllLines(aPath, StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); i++) {
			String[] fields = lines.get(i).split("\t", 3);
			if (fields.length < 3) {
				throw new IOException("%s line %d: expected FORMAT<TAB>value<TAB>label".formatted(aPath, i + 1));
			}
			formats.computeIfAbsent(fields[0], k -> new LinkedHashMap<>()).put(fields[1], fields[2]);
		}
		return formats;
	}
}
