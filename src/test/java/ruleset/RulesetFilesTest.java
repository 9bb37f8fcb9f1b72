/*
 * Runs CheckIntronEnd and UnknownSequenceSummary on small hand-written inputs and checks their
 * printed text, which is captured with PickingNmersTest.stdout.
 */
package ruleset;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static ruleset.PickingNmersTest.stdout;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesetFilesTest {

	@Test
	void checkIntronEnd(@TempDir Path d) throws Exception {
		// The first allele gives the reference bases. A '-' repeats the reference base, so
		// "T-----" reads TCGTAC, and the '*' allele is expected to report no start difference.
		Files.writeString(d.resolve("A_gen.txt"), " A*01:01:01  ACGTAC|GGCCTT|TTAAGC\n A*02:01:01  T-----|------|----AA\n"
				+ " A*03:01:01  ******|------|------\n");
		String out = stdout(() -> CheckIntronEnd.main(new String[] { d.toString() }));
		assertTrue(out.contains("A blockNumber=0 start=AC end=AC\n\tA*02:01:01 start diff TC\nTCGTAC\n"));
		assertTrue(out.contains("A blockNumber=2 start=TT end=GC\n\tA*02:01:01 end diff AA\nTTAAAA\n"));
		assertTrue(!out.contains("A*03:01:01 start diff"));
	}

	@Test
	void checkIntronEndReadsAnAlleleLineShorterThanTheAnchor(@TempDir Path d) throws Exception {
		// A*02 stops partway into block 1. Block 2 is still expected to be reported from the
		// reference.
		Files.writeString(d.resolve("A_gen.txt"), " A*01:01:01  ACGTAC|GGCCTT|TTAAGC\n A*02:01:01  T-----|----\n");
		String out = stdout(() -> CheckIntronEnd.main(new String[] { d.toString() }));
		assertTrue(out.contains("A blockNumber=2 start=TT end=GC\n"), out);
	}

	@Test
	void unknownSequenceSummary(@TempDir Path d) throws Exception {
		String log = Files.writeString(d.resolve("unk.log"), "Sample S0001 (66%)\n>A*02:01-exon2-A*02:01:01\nACGT\n"
				+ ">B*07:02-exon3-B*07:02:01\nACGT\nSample S0002 (70%)\n>A*02:01-exon2-A*02:01:01\nACGT\n").toString();
		String out = stdout(() -> UnknownSequenceSummary.main(new String[] { log, "x", "y" }));
		// Entries are grouped by allele and exon, and each group shows its count of supporting
		// samples and the sample names.
		assertTrue(out.equals("Allele\tExon\tPadWithAllele\tSupportingCount\tSampleName\nA*02:01\texon2\tA*02:01:01\t2\t[S0001, S0002]\n"
				+ "B*07:02\texon3\tB*07:02:01\t1\t[S0001]\n\n"), out);
	}
}
