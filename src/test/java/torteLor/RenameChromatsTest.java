/*
 * Runs two chromatogram renaming tools on small directory trees and checks, by sorted file names
 * and contents, which files were copied and what they were renamed to. Non-.ab1 files are expected
 * to be left out.
 */
package torteLor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenameChromatsTest {

	static String list(Path dir) throws Exception {
		StringBuilder names = new StringBuilder();
		// Sorted names joined by spaces give a stable string to compare.
		Files.list(dir).map(p -> p.getFileName().toString()).sorted().forEach(n -> names.append(n).append(" "));
		return names.toString().trim();
	}

	@Test
	void renameChromatsRuthyNamesCopiesByCellLineAndPrimer(@TempDir Path dir) throws Exception {
		Path fwd = Files.createDirectories(dir.resolve("fwd"));
		Path rev = Files.createDirectories(dir.resolve("rev"));
		Files.writeString(fwd.resolve("x_CL1_a_b_c.ab1"), "f1");
		Files.writeString(fwd.resolve("z_CL1_a_b_d.ab1"), "f2");
		Files.writeString(fwd.resolve("notes.txt"), "n");
		Files.writeString(rev.resolve("y_CL2_p_q.ab1"), "r1");
		RenameChromatsRuthy.main(new String[] { fwd.toString(), rev.toString(), "DLA", dir.resolve("root").toString(), "1" });
		Path amp = dir.resolve("root/DLA");
		// Both CL1 forward files map to CL1-a_DLAF, so the second gets a _2 suffix, and notes.txt
		// is not copied.
		assertEquals("CL1-a_DLAF.ab1 CL1-a_DLAF_2.ab1 CL2_DLAR.ab1", list(amp));
		assertEquals("r1", Files.readString(amp.resolve("CL2_DLAR.ab1")));
	}

	@Test
	void renametExternalChromatsNamesCopiesByDirAndPrimer(@TempDir Path dir) throws Exception {
		Path cl = Files.createDirectories(dir.resolve("src/SSPs_3$4"));
		Files.writeString(cl.resolve("2$4-PNR021-1_U25-1_B07.ab1"), "t");
		Files.writeString(cl.resolve("2$4-PNR021-1_U25-1_B07.txt"), "x");
		RenametExternalChromats.main(new String[] { "proj", dir.resolve("src").toString(), dir.resolve("dest").toString() });
		// The directory "SSPs_3$4" gives the leading "3", and only the .ab1 file is copied.
		assertEquals("3_1_U25.ab1", list(dir.resolve("dest")));
		assertEquals("t", Files.readString(dir.resolve("dest/3_1_U25.ab1")));
	}
}
