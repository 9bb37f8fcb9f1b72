/*
 * Tests for three tools that copy chromatogram files from an input folder into renamed output
 * layouts. Each chromatogram's content is its own name, so a copied file can be traced back to its
 * source.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SortChromatsTest {

	@TempDir
	Path dir;

	Path chromat(String folder, String name) throws Exception {
		Path p = dir.resolve(folder).resolve(name);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, name);
	}

	@Test
	void sortExternalChromatsRenamesCellLine() throws Exception {
		chromat("in", "HG_01_amp1_F.ab1");
		chromat("in", "Empty_x_y_z");
		Files.createDirectories(dir.resolve("out/chromat_dir"));
		SortExternalChromats.main(new String[] { dir.resolve("in").toString(), dir.resolve("out").toString() });
		assertEquals("HG_01_amp1_F.ab1", Files.readString(dir.resolve("out/chromat_dir/HG-01_amp1_F.ab1")));
		// The file named with the Empty prefix is expected to be skipped, so only the renamed
		// HG-01 file reaches chromat_dir.
		assertEquals(1, dir.resolve("out/chromat_dir").toFile().list().length);
	}

	@Test
	void sortForPolyphredMakesAmpliconDirs() throws Exception {
		chromat("in", "amp1_HG01_F1_x.ab1");
		SortExternalChromatsForPolyphred.main(new String[] { dir.resolve("in").toString(), dir.resolve("out").toString() });
		// The cell line HG01 is expected padded with X to ten characters before the direction tag,
		// with a poly_dir made beside chromat_dir.
		assertTrue(Files.exists(dir.resolve("out/amp1/chromat_dir/HG01XXXXXX_F1.ab1")));
		assertTrue(Files.isDirectory(dir.resolve("out/amp1/poly_dir")));
	}

	@Test
	void sortForPolyphredTmpTakesCellLineFromFolder() throws Exception {
		chromat("NA12", "finishing__amp_2_x_R1");
		chromat("NA12", "amp3_y_F1");
		FastaToolsTest.stdout(() -> SortExternalChromatsForPolyphredTmp.main(new String[] { dir.resolve("NA12").toString(), dir.resolve("out").toString() }));
		// The cell line NA12 comes from the input folder's name. The finishing__ prefix is
		// expected to drop, amp_2 to become amp-2, and no bare amp folder may appear.
		assertTrue(Files.exists(dir.resolve("out/amp-2/chromat_dir/NA12XXXXXX_R1.ab1")));
		assertTrue(Files.exists(dir.resolve("out/amp3/chromat_dir/NA12XXXXXX_F1.ab1")));
		assertFalse(Files.exists(dir.resolve("out/amp")));
	}
}
