/*
 * Renders annotation and species SNP images with the photographer tools, then reads them back with
 * ImageIO to check sizes and sampled pixel colours. For the mhc tools it also checks the
 * per-species counts printed to standard output. All inputs are tiny text tables in the temp
 * directory. mhcArgs writes the shared SNP table amp1.csv as a side effect before it returns the
 * arguments.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhotographersTest {

	@TempDir
	Path dir;

	String file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/** mean of red, green and blue */
	static int grey(BufferedImage image, int x, int y) {
		int rgb = image.getRGB(x, y);
		// Unpacks the red, green and blue bytes of the packed int: black gives 0 and white gives
		// 255.
		return (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255)) / 3;
	}

	@Test
	void annotationPhotographerDrawsSnpTicks() throws Exception {
		// The genome is 1000 bases and the image is expected to be 1000 px wide, so pixel x stands
		// for base x.
		String fasta = file("g.fa", ">g\n" + "ACGT".repeat(250) + "\n");
		String masked = file("rm.log", "No results\n");
		String exons = file("exon.txt", "name\tstart\tend\nExon1\t350\t450\n");
		String amps = file("amp.txt", "name start end\namp1 320 700\n");
		String snps = file("snp.txt", "name pos rs maf\nsnp1 400 rs1 c\nsnp2 650 rs2 r\n");
		AnnotationPhotographer.main(new String[] { fasta, masked, exons, amps, snps, dir.resolve("g.jpg").toString() });
		BufferedImage image = ImageIO.read(dir.resolve("g.jpg").toFile());
		assertEquals(1000, image.getWidth());
		// the common SNP at base 400 is a black tick 60 px above the bottom
		assertTrue(grey(image, 400, 450) < 100);
		// Column 500 has no SNP, so the same row there must stay light.
		assertTrue(grey(image, 500, 450) > 200);
	}

	@Test
	void annotationPhotographerDrawsAmplicons() throws Exception {
		String fasta = file("g.fa", ">g\n" + "ACGT".repeat(250) + "\n");
		String amps = file("amp.txt", "name start end\namp1 320 700\n");
		AnnotationPhotographer.main(new String[] { fasta, file("rm.log", "No results\n"), file("exon.txt", "name\tstart\tend\n"), amps,
				file("snp.txt", "name pos rs maf\n"), dir.resolve("g.jpg").toString() });
		// amplicon 320-700 is a green bar 150 px above the bottom
		int rgb = ImageIO.read(dir.resolve("g.jpg").toFile()).getRGB(500, 352);
		// The green byte must be high and the red byte low there.
		assertTrue(((rgb >> 8) & 255) > 200 && ((rgb >> 16) & 255) < 100);
	}

	/** ten lines: confidences on line 3, species rows from line 6 */
	String snpCsv() throws Exception {
		// Three SNP columns with confidences 30, 30 and 10. ARBO, CYNO, Chinese-Rhesus and
		// Pigtail-Rhesus (all N) are species rows, as is Rhesus-Macque.
		return file("amp1.csv", "h\nh\nconf,a:30,b:30,c:10\nh\nh\nARBO,A/G,C/T,A/G\nCYNO,A,C/T,G\nChinese-Rhesus,A,C,G\n"
				+ "Pigtail-Rhesus,N,N,N\nRhesus-Macque,A/G,C,G\n");
	}

	String[] mhcArgs() throws Exception {
		snpCsv();
		// The primers file places amp1 at 500, and dir is given as the folder holding amp1.csv.
		return new String[] { file("g.fa", ">g\n" + "ACGT".repeat(250) + "\n"), file("primers", "amp1,500\n"), dir.toString(),
				dir.resolve("m.jpg").toString() };
	}

	@Test
	void mhcPhotographerCountsHetCalls() throws Exception {
		String[] args = mhcArgs();
		String out = FastaToolsTest.stdout(() -> mhcPhotographer.main(args));
		// These counts match counting slash calls in the two confidence-30 columns only: ARBO,
		// printed as Human, 2, CYNO 1 and Rhesus-Macque 1. The all-N row gives -1.
		assertTrue(out.contains("Human : 2\nCYNO : 1\nChinese-Rhesus : 0\nPigtail-Rhesus : -1\nRhesus-Macque : 1\n"), out);
		assertEquals(600, ImageIO.read(dir.resolve("m.jpg").toFile()).getHeight());
	}

	@Test
	void mhcPhotographer2CountsHetCalls() throws Exception {
		String[] args = mhcArgs();
		String out = FastaToolsTest.stdout(() -> mhcPhotographer2.main(args));
		assertTrue(out.contains("Human : 2\nCYNO : 1\nChinese-Rhesus : 0\nPigtail-Rhesus : -1\nRhesus-Macque : 1\n"), out);
		assertEquals(600, ImageIO.read(dir.resolve("m.jpg").toFile()).getHeight());
	}

	@Test
	void mhcPhotographer3CountsCallsDifferingFromCyno() throws Exception {
		String[] args = mhcArgs();
		String out = FastaToolsTest.stdout(() -> mhcPhotographer3.main(args));
		// Compared with CYNO (A, C/T, G) in the first two columns, Human differs once,
		// Chinese-Rhesus once and Rhesus-Macque twice. CYNO itself is not listed.
		assertTrue(out.contains("Human : 1\nChinese-Rhesus : 1\nPigtail-Rhesus : -1\nRhesus-Macque : 2\n"), out);
		assertEquals(600, ImageIO.read(dir.resolve("m.jpg").toFile()).getHeight());
	}
}
