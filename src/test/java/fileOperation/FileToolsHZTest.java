/*
 * Runs the FASTA and FASTQ tools of the H to Z part of fileOperation through their main methods on
 * small inputs in the ToolTestBase temp directory. Each test writes its inputs with file, calls
 * main with args so that file names become temp-directory paths, and compares the exact text that
 * read returns or that T.out captured. Tools that shuffle their output are checked with line sets
 * or contains, not with equality.
 */
package fileOperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** FASTA/FASTQ file tools of fileOperation H-Z, each run through its main. */
class FileToolsHZTest extends ToolTestBase {
	@Test
	void indexGroupPrintsIndexSeenOver500Times() throws Exception {
		// The 501 copies of one index record put ACGTAC past the count of 500 named in the test,
		// while TTTTTT appears once and must not be printed.
		file("idx.fq", "@M00474:1:2 1:N\nACGTAC\n+\nIIIIII\n".repeat(501) + "@M00474:1:3 1:N\nTTTTTT\n+\nIIIIII\n");
		String out = T.out(() -> IndexGroup.main(args("idx.fq")));
		assertTrue(out.contains("ACGTAC : 501"), out);
		assertTrue(!out.contains("TTTTTT"), out);
	}

	@Test
	void joinFastaAndJoinFiles() throws Exception {
		// The expected output shows the N line of the log adding two N bases between the
		// sequences, and b2's two sequence lines joined into GGTT.
		file("log.txt", "b1 3\nN 2\nb2 1\n");
		file("bac/b1.fa", ">b1\nAAACCC\n");
		file("bac/b2.fa", ">b2\nGG\nTT\n");
		JoinFasta.main(args("log.txt", "bac", "joined.fa"));
		assertEquals(">\nACCCNNGGTT", read("joined.fa"));

		file("d1/x.fa", ">a\nAC\n");
		file("d2/x.fa", ">b\nGT\n");
		// JoinFiles needs the output directory to exist already. The expected d3/x.fa holds the
		// same-named files of d1 and d2 in argument order.
		Files.createDirectories(dir.resolve("d3"));
		JoinFiles.main(args("d1", "d2", "d3"));
		assertEquals(">a\nAC\n>b\nGT\n", read("d3/x.fa"));
	}

	@Test
	void matchSampleNamesAppendsEveryHit() throws Exception {
		// The expected output shows three rules. Matching ignores case, so s1 adds C to S1. The
		// part name 0S2 still gets B from S2. S3, which has no hit, keeps a trailing empty field.
		file("part.txt", "S1\n0S2\nS3\n");
		file("all.txt", "S1\tA\nS2\tB\ns1\tC\n");
		MatchSampleNames.main(args("part.txt", "all.txt", "out.txt"));
		assertEquals("S1\tA\tC\n0S2\tB\nS3\t\n", read("out.txt"));
	}

	@Test
	void mergeAndRandomizeFastaPadsShortReads() throws Exception {
		// Each read is only 2 bases long, and the expected output pads each one with 50 N bases.
		// The output file takes the first directory's file name. Lines are compared as sets
		// because the tool changes the record order.
		file("d1/NA12878-a_1.fa", ">a/1\nAC\n>a/2\nGT\n");
		file("d2/NA12878_2.fa", ">b/1\nCC\n>b/2\nGG\n");
		Files.createDirectories(dir.resolve("out"));
		MergeAndRandomizeFasta.main(args("d1", "d2", "out"));
		String n = "N".repeat(50);
		assertEquals(lines(">a/1\nAC" + n + "\n>a/2\nGT" + n + "\n>b/1\nCC" + n + "\n>b/2\nGG" + n),
				lines(read("out/NA12878-a_1.fa")));
	}

	@Test
	void fastqPairsBecomeInterleavedRecords() throws Exception {
		// The same pair goes through three tools, and all three shorten the name the same way and
		// add /1 or /2 for the mate. MergeFastqFiles keeps the quality lines, while RandomizeReads
		// and fastq2ToFasta write FASTA.
		file("r1.fq", "@M00474:1:000000000-A7PBP:1:1101:1:2 1:N\nACGT\n+\nIIII\n");
		file("r2.fq", "@M00474:1:000000000-A7PBP:1:1101:1:2 2:N\nTTTT\n+\nJJJJ\n");
		MergeFastqFiles.main(args("r1.fq", "r2.fq", "merged.fq"));
		assertEquals("@000000:1:1101:1:2/1\nACGT\n+\nIIII\n@000000:1:1101:1:2/2\nTTTT\n+\nJJJJ\n", read("merged.fq"));
		RandomizeReads.main(args("r1.fq", "r2.fq", "random.fa"));
		assertEquals(">000000:1:1101:1:2/1\nACGT\n>000000:1:1101:1:2/2\nTTTT\n", read("random.fa"));
		fastq2ToFasta.main(args("r1.fq", "r2.fq", "pairs.fa"));
		assertEquals(">000000:1:1101:1:2/1\nACGT\n>000000:1:1101:1:2/2\nTTTT\n", read("pairs.fa"));
	}

	@Test
	void fastqReadWithoutMateIsLeftOut() throws Exception {
		// R1 also holds a read at 1:3 that has no mate in R2. The expected outputs match those of
		// the previous test, so that read is dropped by all three tools.
		file("r1.fq", "@M00474:1:000000000-A7PBP:1:1101:1:2 1:N\nACGT\n+\nIIII\n@M00474:1:000000000-A7PBP:1:1101:1:3 1:N\nGGGG\n+\nIIII\n");
		file("r2.fq", "@M00474:1:000000000-A7PBP:1:1101:1:2 2:N\nTTTT\n+\nJJJJ\n");
		MergeFastqFiles.main(args("r1.fq", "r2.fq", "merged.fq"));
		assertEquals("@000000:1:1101:1:2/1\nACGT\n+\nIIII\n@000000:1:1101:1:2/2\nTTTT\n+\nJJJJ\n", read("merged.fq"));
		RandomizeReads.main(args("r1.fq", "r2.fq", "random.fa"));
		assertEquals(">000000:1:1101:1:2/1\nACGT\n>000000:1:1101:1:2/2\nTTTT\n", read("random.fa"));
		fastq2ToFasta.main(args("r1.fq", "r2.fq", "pairs.fa"));
		assertEquals(">000000:1:1101:1:2/1\nACGT\n>000000:1:1101:1:2/2\nTTTT\n", read("pairs.fa"));
	}

	@Test
	void randomizeFastaKeepsPairs() throws Exception {
		// The record order may change, so contains only checks that each /1 record is still
		// followed directly by its /2 mate.
		file("in.fa", ">x/1\nAC\n>x/2\nGT\n>y/1\nAA\n>y/2\nTT\n");
		RandomizeFasta.main(args("in.fa", "out.fa"));
		String out = read("out.fa");
		assertTrue(out.contains(">x/1\nAC\n>x/2\nGT\n") && out.contains(">y/1\nAA\n>y/2\nTT\n"), out);
	}

	@Test
	void renameFilesAndReplaceR2() throws Exception {
		// RenameFiles drops the S1 field from the name (s_S1_L001_R1 becomes s_L001_R1). ReplaceR2
		// then replaces the /2 sequence with the reverse complement of /1: AACG reversed is GCAA,
		// and complemented it is CGTT.
		file("in/s_S1_L001_R1.fa", ">r/1\nAACG\n>r/2\nGGGG\n");
		Files.createDirectories(dir.resolve("out"));
		Files.createDirectories(dir.resolve("out2"));
		RenameFiles.main(args("in", "out"));
		assertTrue(Files.exists(dir.resolve("out/s_L001_R1.fa")));
		ReplaceR2.main(args("out", "out2"));
		assertEquals(">r/1\nAACG\n>r/2\nCGTT\n", read("out2/s_L001_R1.fa"));
	}

	@Test
	void separateExonsCutsLoggedRegionPlusExtension() throws Exception {
		// The log line names g1 with 3 and 6 and an extension of (2). The expected six bases
		// AACCCC are the four logged bases plus two more. The header keeps its description, and
		// the short second log line is skipped without an error.
		file("g.fa", ">g1 desc\nAAAACCCCGGGG\n");
		file("log.txt", "1 2 3 4 5 6 (2) g1 3 6 x\nshort line\n");
		SeparateExons.main(args("g.fa", "log.txt", "out.fa"));
		assertEquals(">g1 desc\nAACCCC\n", read("out.fa"));
	}

	@Test
	void trimSeqInPlaceAndTrimSeq2KeepsListed() throws Exception {
		file("t/x.fa", ">a\nAACCGGTT\n");
		// With arguments 2 and 1, AACCGGTT loses two bases at the start and one at the end, giving
		// CCGGT. The file is rewritten in place.
		TrimSeq.main(args("t", "2", "1"));
		assertEquals(">a\nCCGGT\n", read("t/x.fa"));
		file("in.fa", ">a\nAC\n>b\nGG\n>c\nTT\n");
		// The name list gives c before a, but the output keeps the input order a, c and drops b.
		file("names.txt", "c\na\n");
		TrimSeq2.main(args("in.fa", "names.txt", "out.fa"));
		assertEquals(">a\nAC\n>c\nTT\n", read("out.fa"));
	}

	@Test
	void tempJoinsExonsIntoCdna() throws Exception {
		file("g.fa", ">g1\nAAACCCGGGTTTAGCCTGA\n");
		// The CSV header line is skipped, and each row holds the name followed by start,end,name
		// triples, with four empty triples between e2 and e3. In c.csv the exons are renumbered
		// onto the cDNA: e2 goes from 7-9 to 4-6, and e3 goes from 10-12 to 7-9.
		file("a.csv", "name\ng1,1,3,e1,7,9,e2" + ",,,".repeat(4) + ",10,12,e3\n");
		Temp.main(args("g.fa", "a.csv", "c.fa", "c.csv"));
		assertEquals(">g1\nAAAGGGTTTGCCTGA\n", read("c.fa"));
		assertEquals("g1,1,3,e1,4,6,e2," + ",,,".repeat(4) + "7,9,e3,\n", read("c.csv"));
	}

	@Test
	void tempKeepsRowWithTrailingEmptyExons() throws Exception {
		file("g.fa", ">g1\nAAACCCGGG\n");
		// Only e1 is filled in and six empty triples follow it. The row is still written with its
		// empty fields, and the cDNA is just AAA.
		file("a.csv", "name\ng1,1,3,e1" + ",,,".repeat(6) + "\n");
		Temp.main(args("g.fa", "a.csv", "c.fa", "c.csv"));
		assertEquals(">g1\nAAA\n", read("c.fa"));
		assertEquals("g1,1,3,e1," + ",,,".repeat(6) + "\n", read("c.csv"));
	}
}
