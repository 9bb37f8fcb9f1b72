/*
 * Tests five dataFix converters, each run through main on files written into the temporary folder
 * d. The helper p writes a file and returns its path, while out only names an output path. Each
 * test compares exact output text, so tab placement and trailing separators are part of what is
 * pinned down.
 */
package dataFix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFixFileToolsTest {

	@TempDir
	Path d;

	private String p(String name, String text) throws Exception {
		return Files.writeString(d.resolve(name), text).toString();
	}

	private String out(String name) {
		return d.resolve(name).toString();
	}

	@Test
	void annotateCellLineListsMatchingSecondColumns() throws Exception {
		// Names match the third column ignoring case, so cl1 counts for CL1. The second columns of
		// matched rows follow the name, each with a trailing tab, and CL2, with no match, gets a
		// lone tab.
		AnnotateCellLine.main(new String[] { p("names.txt", "CL1\nCL2\n"),
				p("all.tsv", "x\tA1\tCL1\ny\tB2\tcl1\nz\tC3\tCL3\n"), out("out.txt") });
		assertEquals("CL1\tA1\tB2\t\nCL2\t\n", Files.readString(d.resolve("out.txt")));
	}

	@Test
	void toFastqJoinsSequenceAndQuality() throws Exception {
		// The quality file lists r2 before r1, yet each quality lands with its own read, so
		// records are paired by name, not by order.
		ToFastq.main(new String[] { p("r.fa", ">r1\nACGT\n>r2\nGG\n"), p("r.qual", ">r2\n##\n>r1\nIIII\n"), out("r.fq") });
		assertEquals("@r1\nACGT\n+\nIIII\n@r2\nGG\n+\n##\n", Files.readString(d.resolve("r.fq")));
	}

	@Test
	void rmByHipDropsTheListedUpnColumns() throws Exception {
		// Columns whose second-row value is one of the listed UPN ids, here h2 and h4, are dropped
		// from every row, including the header.
		rmByHip.main(new String[] { p("in.tsv", "h1\th2\th3\th4\nx\tUPN6047-p\ty\tUPN4625-p\n1\t2\t3\t4\n"), out("out.tsv") });
		assertEquals("h1\th3\t\nx\ty\t\n1\t3\t\n", Files.readString(d.resolve("out.tsv")));
	}

	@Test
	void mergeSnpFilesTabulatesCallsPerHip() throws Exception {
		// The second line gives SNP positions, and sample rows follow the blank lines. Calls like
		// A/G (0.9) lose the score and slash, plain calls are doubled (G becomes GG), and ctrl is
		// not in the UPN map, so it is left out. At 100, AG and GG hold one A among four alleles,
		// hence MAF 1/4 with major G.
		p("g-1.csv", "title\nSample,Snp Position: 100,Other,Snp Position: 200\n\n\n\n"
				+ "HIP1,A/G (0.9),x,C\nHIP2,G,x,C/C\nctrl,A,x,T\n");
		MergeSnpFiles.main(new String[] { d.toString(), p("list.txt", "g-1.csv\n"), p("upn.txt", "HIP1\tUPN1\nHIP2\tUPN2\n"),
				out("merged.tsv") });
		assertEquals("HIP\t\t\t\t\t\tHIP1\tHIP2\t\nUPN\t\t\t\t\t\tUPN1\tUPN2\t\ngroup#\n"
				+ "backbone\tlocalSNPname\tdescription\trs#\tMAF\tmajor\n"
				+ "100\tg-1-100\t\trs0\t1/4\tG\tAG\tGG\t\n"
				+ "200\tg-1-200\t\trs0\t0/4\tC\tCC\tCC\t\n", Files.readString(d.resolve("merged.tsv")));
	}

	@Test
	void imageFixerScalesSmallJpegsUp() throws Exception {
		File small = d.resolve("small.jpg").toFile();
		File big = d.resolve("big.jpg").toFile();
		// The 251-pixel-wide image is expected to double to 502 by 200, while the 600-wide one
		// keeps its width, so only images below some width between the two are scaled; note.txt
		// must not stop the run.
		ImageIO.write(new BufferedImage(251, 100, BufferedImage.TYPE_INT_RGB), "jpg", small);
		ImageIO.write(new BufferedImage(600, 10, BufferedImage.TYPE_INT_RGB), "jpg", big);
		p("note.txt", "x");
		ImageFixer.main(new String[] { d.toString() });
		BufferedImage scaled = ImageIO.read(small);
		assertEquals(502, scaled.getWidth());
		assertEquals(200, scaled.getHeight());
		assertEquals(600, ImageIO.read(big).getWidth());
	}
}
