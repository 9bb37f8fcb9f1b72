/*
 * Tests three dataFix tools that rename or gather chromat files inside the temporary folder d. The
 * helper p creates parent folders before writing, so nested fixture paths like ss/SS1.txt work.
 * The sample sheets start with three header lines, h1 to h3, which the expected outputs show are
 * passed over. Wells marked Empty, or given no name, receive a copy of the supplied blank chromat
 * under the bare well name. AssemblyChromats sorts run files into amplicon folders and runs
 * phredPhrap on each.
 */
package dataFix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFixChromatToolsTest {

	@TempDir
	Path d;

	private String p(String name, String text) throws Exception {
		Files.createDirectories(d.resolve(name).getParent());
		return Files.writeString(d.resolve(name), text).toString();
	}

	private String read(String name) throws Exception {
		return Files.readString(d.resolve(name));
	}

	@Test
	void renameBySSCopiesChromatsToSampleSheetNames() throws Exception {
		// The chromat is found even though its name says DPA-M where the sheet says HLA-DPA1. Each
		// output name is the sheet name plus the well, as in S1_HLA-DPA1_M13F_A01. Empty gives a
		// plain A02.ab1, while ___ctl keeps its name with the well appended; both are copies of
		// blank.
		p("ss/SS1.txt", "h1\nh2\nh3\nA01\tS1_HLA-DPA1_M13F\nA02\tEmpty\nA03\t___ctl\n");
		p("chr/S1_DPA-M_M13F_run7.ab1", "real");
		String blank = p("blank.ab1", "blank");
		RenameBySS.main(new String[] { d.resolve("ss").toString(), d.resolve("out").toString(), d.resolve("chr").toString(), blank });
		assertEquals("real", read("out/SS1/S1_HLA-DPA1_M13F_A01.ab1"));
		assertEquals("blank", read("out/SS1/A02.ab1"));
		assertEquals("blank", read("out/SS1/___ctl_A03.ab1"));
	}

	@Test
	void renameBySSGivesACoordinateOnlyWellTheBlankChromat() throws Exception {
		// Here A02 has no tab and no name, and a blank line follows it; A02 and A03 are both
		// expected to get the blank chromat under the bare well name.
		p("ss/SS1.txt", "h1\nh2\nh3\nA01\tS1_HLA-DPA1_M13F\nA02\n\nA03\tEmpty\n");
		p("chr/S1_DPA-M_M13F_run7.ab1", "real");
		String blank = p("blank.ab1", "blank");
		RenameBySS.main(new String[] { d.resolve("ss").toString(), d.resolve("out").toString(), d.resolve("chr").toString(), blank });
		assertEquals("real", read("out/SS1/S1_HLA-DPA1_M13F_A01.ab1"));
		assertEquals("blank", read("out/SS1/A02.ab1"));
		assertEquals("blank", read("out/SS1/A03.ab1"));
	}

	@Test
	void renameRunFolderMovesChromatsByAmpliconAndPrimerMaps() throws Exception {
		p("src/DRB1-Combined_S1_DRB1-F_run.ab1", "real");
		// This sheet separates well and name with a space, and RenameRunFolder takes one sheet
		// file rather than a folder. The chromat's DRB1-Combined amplicon and DRB1-F primer must
		// map to the sheet's HLA-DRB1-Combine and DRB1-combineF.
		String sheet = p("sheet.txt", "h1\nh2\nh3\nA01 S1_HLA-DRB1-Combine_DRB1-combineF\nA02 Empty\n");
		String fake = p("fake.ab1", "fake");
		RenameRunFolder.main(new String[] { d.resolve("src").toString(), d.resolve("out").toString(), sheet, fake });
		assertEquals("real", read("out/S1_HLA-DRB1-Combine_DRB1-combineF_A01.ab1"));
		assertEquals("fake", read("out/A02.ab1"));
		// The real chromat is moved rather than copied, so it is gone from src afterwards.
		assertFalse(Files.exists(d.resolve("src/DRB1-Combined_S1_DRB1-F_run.ab1")));
	}

	/** Runs /genome/bin/phredPhrap (stubs/install); the dummy chromats give no reads. */
	@Test
	void assemblyChromatsCopiesPerAmpliconAndRunsPhredPhrap() throws Exception {
		// Run files split at the first underscore, so AMP1_CL1_F.ab1 goes to the AMP1 folder as
		// CL1_F.ab1; notes.txt is not expected in the output.
		p("runs/run1/AMP1_CL1_F.ab1", "x");
		p("runs/run1/AMP1_CL2_R.ab1", "y");
		p("runs/run1/notes.txt", "z");
		AssemblyChromats.main(new String[] { d.resolve("runs").toString(), d.resolve("dest").toString() });
		assertEquals("x", read("dest/AMP1/chromat_dir/CL1_F.ab1"));
		assertEquals("y", read("dest/AMP1/chromat_dir/CL2_R.ab1"));
		assertTrue(Files.isDirectory(d.resolve("dest/AMP1/phd_dir")));
		// With no reads, phredPhrap still writes an ace file whose AS header reports zero contigs
		// and zero reads.
		assertTrue(read("dest/AMP1/assembly/AMP1.fasta.screen.ace.1").startsWith("AS 0 0\n"));
	}
}
