/*
 * Tests SnpCaller end to end on one amplicon, amp1, with a SNP at backbone position 120 where
 * reference reads show G and alternate reads A. Reads arrive three ways: ScfTrace chromatograms,
 * contig FASTA staged by SnpCallerPrepForKir, or ready phd files with matching .poly files under
 * -a. The tests check the files under snp_data_dir after calls strips the call qualities. One test
 * then merges the replicate runs with FormatStdSnpCaller.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnpCallerTest {

	@TempDir
	Path dir;

	/** 240 bases with G at the SNP, backbone position 120 */
	static String backbone() {
		// Seed 3 fixes the bases, so the flanks in the expected output are the same on every run.
		Random random = new Random(3);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 240; i++)
			b.append("ACGT".charAt(random.nextInt(4)));
		// Index 119 is 1-based position 120, the SNP.
		b.setCharAt(119, 'G');
		return b.toString();
	}

	static String revComp(String s) {
		return StringUtils.revCompSeq(s);
	}

	@Test
	void snpCallerCallsSnpFromChromats() throws Exception {
		String ref = backbone();
		// alt differs from ref only at index 119.
		String alt = ref.substring(0, 119) + "A" + ref.substring(120);
		Path chromats = Files.createDirectories(dir.resolve("amp1/chromat_dir"));
		// Two replicate runs per cell line. The -1 and -2 suffixes are merged into one row later.
		for (String replicate : new String[] { "-1", "-2" }) {
			ScfTrace.write(chromats.resolve("S1" + replicate + "_F.scf"), ref, -1, 'N');
			ScfTrace.write(chromats.resolve("S1" + replicate + "_R.scf"), revComp(ref), -1, 'N');
			ScfTrace.write(chromats.resolve("S2" + replicate + "_F.scf"), alt, -1, 'N');
			ScfTrace.write(chromats.resolve("S2" + replicate + "_R.scf"), revComp(alt), -1, 'N');
			// S3 is heterozygous. In the reverse read the SNP lies at 239 - 119 = 120, and T, the
			// complement of A, is the second peak there.
			ScfTrace.write(chromats.resolve("S3" + replicate + "_F.scf"), ref, 119, 'A');
			ScfTrace.write(chromats.resolve("S3" + replicate + "_R.scf"), revComp(ref), 120, 'T');
		}
		// The backbone is split over two lines, so SnpCaller has to join them.
		Files.writeString(dir.resolve("backbone.fa"), ">amp1\n" + ref.substring(0, 120) + "\n" + ref.substring(120) + "\n");
		Path out = Files.createDirectories(dir.resolve("out"));
		FastaToolsTest.stdout(() -> SnpCaller.main(new String[] { chromats.toString(), dir.resolve("backbone.fa").toString(), out.toString() }));

		// per chromat, reverse reads turned to the backbone strand
		assertEquals("BackbonePosition\t120\nS1-1_F.scf\tG\nS1-1_R.scf\tG\nS1-2_F.scf\tG\nS1-2_R.scf\tG\nS2-1_F.scf\tA\nS2-1_R.scf\tA\n"
				+ "S2-2_F.scf\tA\nS2-2_R.scf\tA\nS3-1_F.scf\tG/A\nS3-1_R.scf\tG/A\nS3-2_F.scf\tG/A\nS3-2_R.scf\tG/A\n",
				calls(out.resolve("amp1/snp_data_dir/snp_analysis_data")));
		// The flanks are the 20 bases on each side of the SNP: indexes 99 to 118 and 120 to 139.
		assertEquals("BackbonePosition\t120\n5_end_flanking\t" + ref.substring(99, 119) + "\n3_end_flanking\t" + ref.substring(120, 140)
				+ "\nS1-1\tG\nS1-2\tG\nS2-1\tA\nS2-2\tA\nS3-1\tG/A\nS3-2\tG/A\n", calls(out.resolve("amp1/snp_data_dir/snp_final_data")));
		assertTrue(Files.readString(out.resolve("amp1/snp_data_dir/overall_log")).contains("<INFO> 1 SNPs detected"));

		// the two runs of each cell line become one row
		Files.writeString(dir.resolve("amps"), "amp1\n");
		Path std = Files.createDirectories(dir.resolve("std"));
		FastaToolsTest.stdout(() -> FormatStdSnpCaller.main(new String[] { dir.resolve("amps").toString(), out.toString(), std.toString() }));
		assertTrue(calls(std.resolve("amp1.txt")).endsWith("\nS1\tG\nS2\tA\nS3\tG/A\n"));
	}

	/** the file with the call qualities, which come from the base caller, taken out */
	static String calls(Path file) throws Exception {
		// Removes every "(digits)", so "G(40)" becomes "G".
		return Files.readString(file).replaceAll("\\(\\d+\\)", "");
	}

	@Test
	void snpCallerTakesReadsPreparedForKir() throws Exception {
		String ref = backbone();
		String alt = ref.substring(0, 119) + "A" + ref.substring(120);
		Path fasta = Files.createDirectories(dir.resolve("asm/amp1/fasta"));
		// The three contigs cover different spans, 10 to 229, 20 to 219 and 5 to 199, and all of
		// them include index 119.
		Files.writeString(fasta.resolve("K1_contig1"), ">K1\n" + ref.substring(10, 230) + "\n");
		Files.writeString(fasta.resolve("K2_contig1"), ">K2\n" + alt.substring(20, 220) + "\n");
		Files.writeString(fasta.resolve("K3_contig1"), ">K3\n" + ref.substring(5, 200) + "\n");
		Files.writeString(dir.resolve("amps"), "amp1\n");
		Files.writeString(dir.resolve("backbone.fa"), ">amp1\n" + ref + "\n");
		Path snp = dir.resolve("snp");
		SnpCallerPrepForKir.main(new String[] { dir.resolve("amps").toString(), dir.resolve("asm").toString(), snp.toString() });
		FastaToolsTest.stdout(() -> SnpCaller.main(new String[] { snp.resolve("amp1/chromat_dir").toString(), dir.resolve("backbone.fa").toString(),
				snp.toString() }));
		assertEquals("BackbonePosition\t120\n5_end_flanking\t" + ref.substring(99, 119) + "\n3_end_flanking\t" + ref.substring(120, 140)
				+ "\nK1\tG\nK2\tA\nK3\tG\n", Files.readString(snp.resolve("amp1/snp_data_dir/snp_final_data")));
	}

	@Test
	void snpCallerTakesBackboneWithBlankLine() throws Exception {
		String ref = backbone();
		String alt = ref.substring(0, 119) + "A" + ref.substring(120);
		Path phds = Files.createDirectories(dir.resolve("amp1/abi_phd_dir"));
		Files.writeString(phds.resolve("P1_F.phd.1"), phd("P1_F", ref));
		Files.writeString(phds.resolve("P2_F.phd.1"), phd("P2_F", alt));
		Files.writeString(phds.resolve("P3_R.phd.1"), phd("P3_R", revComp(ref)));
		Files.writeString(phds.resolve("P4_R.phd.1"), phd("P4_R", revComp(alt)));
		// A blank line follows the sequence.
		Files.writeString(dir.resolve("backbone.fa"), ">amp1\n" + ref + "\n\n");
		Path out = Files.createDirectories(dir.resolve("out"));
		// The test writes phd files only in amp1/abi_phd_dir, beside the chromat_dir path it
		// passes after -a.
		FastaToolsTest.stdout(() -> SnpCaller.main(new String[] { "-a", dir.resolve("amp1/chromat_dir").toString(), dir.resolve("backbone.fa").toString(),
				out.toString() }));
		String data = Files.readString(out.resolve("amp1/snp_data_dir/snp_final_data"));
		assertTrue(data.endsWith("\nP1\tG\nP2\tA\nP3\tG\nP4\tA\n"), data);
	}

	/** a phred-style phd file (lower-case bases, all of quality 60) and its single-peak .poly file */
	String phd(String name, String seq) throws Exception {
		StringBuilder poly = new StringBuilder(name + "\n");
		for (int i = 0; i < seq.length(); i++)
			poly.append(seq.charAt(i)).append(" ").append(10 * i + 5).append(" 1000 1.0 N -1 -1.00 -1.00 0 0 0 0\n");
		// The .poly files go under out/amp1/poly_dir, inside the output directory later given to
		// SnpCaller, so the tests using phd must pass that out path.
		Files.createDirectories(dir.resolve("out/amp1/poly_dir"));
		Files.writeString(dir.resolve("out/amp1/poly_dir/" + name + ".poly"), poly);
		StringBuilder b = new StringBuilder("BEGIN_SEQUENCE " + name + "\n\nBEGIN_DNA\n");
		for (int i = 0; i < seq.length(); i++)
			b.append(Character.toLowerCase(seq.charAt(i))).append(" 60 ").append(10 * i + 5).append("\n");
		return b.append("END_DNA\n\nEND_SEQUENCE\n").toString();
	}

	@Test
	void snpCallerTakesReadyPhdFilesWithOptionA() throws Exception {
		String ref = backbone();
		String alt = ref.substring(0, 119) + "A" + ref.substring(120);
		Path phds = Files.createDirectories(dir.resolve("amp1/abi_phd_dir"));
		Files.writeString(phds.resolve("P1_F.phd.1"), phd("P1_F", ref));
		Files.writeString(phds.resolve("P2_F.phd.1"), phd("P2_F", alt));
		// P3's reverse read lacks the first 30 bases but still covers the SNP at index 119.
		Files.writeString(phds.resolve("P3_R.phd.1"), phd("P3_R", revComp(ref.substring(30))));
		Files.writeString(dir.resolve("backbone.fa"), ">amp1\n" + ref + "\n");
		Path out = Files.createDirectories(dir.resolve("out"));
		FastaToolsTest.stdout(() -> SnpCaller.main(new String[] { "-a", dir.resolve("amp1/chromat_dir").toString(), dir.resolve("backbone.fa").toString(),
				out.toString() }));
		String data = Files.readString(out.resolve("amp1/snp_data_dir/snp_final_data"));
		assertTrue(data.endsWith("\nP1\tG\nP2\tA\nP3\tG\n"), data);
	}
}
