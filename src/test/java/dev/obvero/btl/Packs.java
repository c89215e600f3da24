/*
 * Helpers for the converter tests: png and image build and decode in-memory PNGs, zip writes an
 * archive from a name-to-content map, and read loads an archive back into an ordered map. convert
 * chains these, zipping entries, handing the file to BedrockPackConverter.convertForDrop with the
 * shared LOGGER, then reading the archive it returns. text decodes one entry of such a map as
 * UTF-8 and gives null when the entry is absent.
 */
package dev.obvero.btl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Builds small Bedrock packs for the tests and reads what the converter wrote. */
final class Packs {
	static final Logger LOGGER = LoggerFactory.getLogger("test");

	private Packs() {
	}

	static byte[] png(int width, int height, IntBinaryOperator argb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are filled row by row with the operator given (x, y); a 2x1 image, for
				// example, calls it with (0, 0), then (1, 0).
				image.setRGB(x, y, argb.applyAsInt(x, y));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static byte[] png(int width, int height, int argb) throws IOException {
		return png(width, height, (x, y) -> argb);
	}

	static BufferedImage image(byte[] data) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	/** Entries are byte arrays or strings, written in the map's order. */
	static Path zip(Path file, Map<String, ?> entries) throws IOException {
		// Parent folders are created first, so a nested path such as in/pack.mcpack under a fresh
		// temp folder can be written; toAbsolutePath makes sure a bare file name still has a
		// parent.
		Files.createDirectories(file.toAbsolutePath().getParent());
		try (OutputStream output = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(output)) {
			for (Map.Entry<String, ?> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				// A value that is not a String is cast to byte[], so any other type fails with
				// ClassCastException before anything is written for that entry.
				zip.write(entry.getValue() instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : (byte[]) entry.getValue());
				zip.closeEntry();
			}
		}
		return file;
	}

	static Map<String, byte[]> read(Path zip) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipFile file = new ZipFile(zip.toFile())) {
			Enumeration<? extends ZipEntry> all = file.entries();
			while (all.hasMoreElements()) {
				ZipEntry entry = all.nextElement();
				// The LinkedHashMap keeps the archive's entry order; if a name repeats, only the
				// last bytes under it remain.
				entries.put(entry.getName(), file.getInputStream(entry).readAllBytes());
			}
		}
		return entries;
	}

	static String text(Map<String, byte[]> entries, String name) {
		byte[] data = entries.get(name);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	/** Converts a pack made of these entries, as a drop would, and returns the output's entries. */
	static Map<String, byte[]> convert(Path dir, Map<String, ?> entries) throws IOException {
		Path input = zip(dir.resolve("in/pack.mcpack"), entries);
		// The pack goes to dir/in/pack.mcpack, while the converter gets dir itself; the path it
		// returns is read back as the result.
		Path output = BedrockPackConverter.convertForDrop(input, dir, LOGGER);
		return read(output);
	}
}
