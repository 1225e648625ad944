package com.torrerel.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The sample data with more keys in the tour's params, as the maker's server would send for a race
 * that turns those features on. serveWith copies the data folder, adds the keys to
 * tours/1001/xml/params/params.xml and has the next RunningApp.start() serve the copy (app.data).
 * Values may use SampleData's tokens ({{server}}, …).
 */
public final class SampleParams {
	private static final String PARAMS = "tours/1001/xml/params/params.xml";

	private SampleParams() {
	}

	/** keysAndValues: key, value, key, value, … */
	public static void serveWith(String... keysAndValues) throws IOException {
		Path from = new File(System.getProperty("app.data", "stubs/data")).toPath();
		Path to = Files.createTempDirectory("racefeed-params");
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		StringBuilder keys = new StringBuilder();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			keys.append("  <keyvalue key=\"").append(escape(keysAndValues[i])).append("\">")
					.append(escape(keysAndValues[i + 1])).append("</keyvalue>\n");
		Path params = to.resolve(PARAMS);
		String xml = new String(Files.readAllBytes(params), StandardCharsets.UTF_8);
		xml = xml.replace("</keyvalues>", keys + "</keyvalues>");
		Files.write(params, xml.getBytes(StandardCharsets.UTF_8));
		System.setProperty("app.data", to.toString());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
