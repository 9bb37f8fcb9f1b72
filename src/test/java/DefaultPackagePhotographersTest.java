/*
 * Runs the two image tools on a 1000-base sequence with one repeat, reads each picture back and
 * checks pixels. The checks treat x as the base position, so base 400 is tested at x 400.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultPackagePhotographersTest {

	@TempDir
	Path dir;

	String file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	static int grey(BufferedImage image, int x, int y) {
		int rgb = image.getRGB(x, y);
		// Mean of the red, green and blue channels, from 0 to 255; 0x808080 gives 128.
		return (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255)) / 3;
	}

	/**
	 * One repeat line spanning bases 101 to 300 of sequence g.
	 */
	static final String REPEATS = "239 10.4 0.0 0.0 g 101 300 (700) + AluY SINE/Alu 1 200 (0) 1\n";

	@Test
	void annotationPhotographerSpecialDrawsAllTracks() throws Exception {
		String exons = "name\tstart\tend\nExon1\t350\t450\n";
		String[] args = { file("g.fa", ">g\n" + "ACGT".repeat(250) + "\n"), file("rm.out", REPEATS), file("exon.txt", exons),
				file("amp.txt", "name start end\namp1 320 700\n"), file("snp.txt", "name pos rs maf\nsnp1 400 rs1 c\nsnp2 650 rs2 r\n"),
				dir.resolve("g.png").toString(), file("iso1", exons), file("iso2", exons), file("iso3", exons) };
		AnnotationPhotographerSpecial.main(args);
		BufferedImage image = ImageIO.read(dir.resolve("g.png").toFile());
		// snp1 at 400, marked c, must be black, and snp2 at 650, marked r, must be red.
		assertEquals(0x000000, image.getRGB(400, 450) & 0xffffff);
		assertEquals(0xff0000, image.getRGB(650, 450) & 0xffffff);
		// repeat 101-300 covers the sequence bar, amplicon 320-700 is green
		assertEquals(grey(image, 200, 405), 64, 8);
		assertEquals(0x00ff00, image.getRGB(500, 317) & 0xffffff);
	}

	@Test
	void genePhotographerDrawsRepeatOnRuler() throws Exception {
		genePhotographer.main(new String[] { file("g.fa", ">g\n" + "ACGT".repeat(250) + "\n"), file("rm.out", REPEATS),
				dir.resolve("g.jpg").toString() });
		BufferedImage image = ImageIO.read(dir.resolve("g.jpg").toFile());
		// JPEG compression shifts colours, so the repeat under x 200 and the plain ruler at x 450
		// are checked against thresholds rather than exact values.
		assertTrue(grey(image, 200, 555) < 100);
		assertTrue(grey(image, 450, 555) > 150);
	}
}
