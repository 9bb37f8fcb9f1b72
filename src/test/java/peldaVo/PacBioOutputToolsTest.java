/*
 * Runs three command-line tools through their main methods, each on a small input tree built under
 * a JUnit temporary directory, and compares the files they write with exact expected text.
 * ConsolidateRunResult gathers LAA task output. SummerizeCanuContigs joins demultiplexed read
 * counts with Canu contig info. SummerizeLaaAndCheck writes a per-amplicon report and a FASTA of
 * chosen consensus reads. Each test builds its own files, so the tests share no state and need no
 * order.
 */
package peldaVo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PacBioOutputToolsTest {

	/**
	 * The 12 summary columns, in this order; every data row below fills them by position, with the
	 * cluster name as the second field.
	 */
	static final String LAA_HEADER = "BarcodeName,FastaName,CoarseCluster,Phase,TotalCoverage,SequenceLength,PredictedAccuracy,ConsensusConverged,NoiseSequence,IsDuplicate,DuplicateOf,IsChimera\n";

	@Test
	void consolidateRunResultCopiesConsensusAndMergesSummaries(@TempDir Path dir) throws Exception {
		// Only this directory has a name matching the LAA task pattern; the empty "other" sibling
		// lets the test check that output comes from the task directory alone.
		Path task = Files.createDirectories(dir.resolve("run/pblaa.tasks.laa-0"));
		Files.createDirectories(dir.resolve("run/other"));
		String fq = "@Barcode7--7_Cluster0_Phase0_NumReads10\nACGT\n+\nIIII\n";
		Files.writeString(task.resolve("amplicon_analysis.fastq"), fq);
		Files.writeString(task.resolve("amplicon_analysis_summary.csv"), LAA_HEADER + "7--7,Barcode7--7_Cluster0_Phase0_NumReads10,0,0,10,4,0.99,True,False,0,,0\n");
		Path out = dir.resolve("out");
		ConsolidateRunResult.main(new String[] { dir.resolve("run").toString(), out.toString() });
		// The consensus file name holds the barcode "7--7" twice, and its contents are expected to
		// be the task FASTQ byte for byte.
		assertEquals(fq, Files.readString(out.resolve("consensus.7--7.7--7.fastq")));
		String[] info = Files.readString(out.resolve("info.csv")).split("\n");
		// Two lines means the header plus the one data row. String.split drops the trailing empty
		// piece after the final newline.
		assertEquals(2, info.length);
		assertEquals("7--7,Barcode7--7_Cluster0_Phase0_NumReads10,0,0,10,4,0.99,True,False,0,,0", info[1]);
	}

	@Test
	void summerizeCanuContigsListsContigsWithMoreThanFiveChildren(@TempDir Path dir) throws Exception {
		Path demux = Files.createDirectories(dir.resolve("demux"));
		Path canu = Files.createDirectories(dir.resolve("canu"));
		Files.writeString(demux.resolve("F1.fasta"), ">r1 id=abc1\nACGTACGT\n>r2 id=abc2\nACGT\n");
		// Contig 1 has 8 children and contig 2 has 5. Only contig 1 appears in the expected
		// output, so a contig needs strictly more than five children.
		Files.writeString(canu.resolve("F1.contigs.layout.tigInfo"), "#tigID\ttigLen\tcoverage\ttigClass\tsugRept\tsugBubb\tsugCirc\tnumChildren\n"
				+ "1\t40000\t12.5\tcontig\tno\tno\tno\t8\n2\t500\t1.0\tcontig\tno\tno\tno\t5\n");
		Path out = dir.resolve("summary.csv");
		SummerizeCanuContigs.main(new String[] { demux.toString(), canu.toString(), out.toString() });
		// For F1 the demultiplex count is 2 reads, and the average length is (8 + 4) / 2 = 6. Each
		// contig row follows its fosmid row, indented by a leading tab.
		assertEquals("fosmid,demultiplexCount,averageSeqLen\n\t,tigID,tigLen,coverage,numChildren\nF1,2,6\n\t,1,40000,12.5,8\n",
				Files.readString(out));
	}

	@Test
	void summerizeLaaAndCheckReportsAndCollectsConsensusByGene(@TempDir Path dir) throws Exception {
		Path demux = Files.createDirectories(dir.resolve("demux"));
		Path laa = Files.createDirectories(dir.resolve("laa"));
		Files.writeString(demux.resolve("x.RH1_amp--a.fasta"), ">r\nA\n");
		// Three clusters with coverage 100, 80 and 10. The expected report and FASTA keep only the
		// first two.
		Files.writeString(laa.resolve("RH1_amp-amplicon_analysis_summary.csv"), LAA_HEADER
				+ "b,BarcodeC0,0,0,100,4,0.99,1,0,0,,0\nb,BarcodeC1,1,0,80,4,0.98,1,0,0,,0\nb,BarcodeC2,2,0,10,4,0.90,1,0,0,,0\n");
		Files.writeString(laa.resolve("RH1_amp-amplicon_analyisis.fastq"),
				"@BarcodeC0\nAAAA\n+\nIIII\n@BarcodeC1\nCCCC\n+\nIIII\n@BarcodeC2\nGGGG\n+\nIIII\n");
		Path count = dir.resolve("count.txt");
		// Each count line is an amplicon name, a space and a ZMW count. FCGR2A_x has no LAA files,
		// so its report line has only the name and the count.
		Files.writeString(count, "RH1_amp 12\nFCGR2A_x 3\n");
		Path master = dir.resolve("master.fa");
		Files.writeString(master, ">RH1_amp\nACGT\n>FCGR2A_x\nAC\n");
		Path report = dir.resolve("out/report.csv");
		SummerizeLaaAndCheck.main(new String[] { demux.toString(), laa.toString(), count.toString(), report.toString(), master.toString(), "run1" });
		// FCGR2A_x is listed before RH1_amp, although the count and master files both give RH1_amp
		// first. A blank line ends each amplicon's block.
		assertEquals("Amplicon,ZMWcount,Consensus,SubreadsCount,Size,PredictedAccuracy,IsDuplicate,IsChimera\n"
				+ "FCGR2A_x,3,\n\nRH1_amp,12,\n,,BarcodeC0,100,4,0.99,0,0\n,,BarcodeC1,80,4,0.98,0,0\n\n", Files.readString(report));
		// The output FASTA goes next to the report and is named from the run id "run1" and "RH".
		// Each header joins the amplicon and the cluster name with "--".
		assertEquals(">RH1_amp--BarcodeC0\nAAAA\n>RH1_amp--BarcodeC1\nCCCC\n", Files.readString(dir.resolve("out/run1-RH.fasta")));
	}

	@Test
	void summerizeLaaAndCheckReadsTheFastqNamedAsLaaWritesIt(@TempDir Path dir) throws Exception {
		Path demux = Files.createDirectories(dir.resolve("demux"));
		Path laa = Files.createDirectories(dir.resolve("laa"));
		Files.writeString(demux.resolve("x.RH1_amp--a.fasta"), ">r\nA\n");
		Files.writeString(laa.resolve("RH1_amp-amplicon_analysis_summary.csv"), LAA_HEADER + "b,BarcodeC0,0,0,100,4,0.99,1,0,0,,0\n");
		// This file is spelled "analysis", while the previous test uses "analyisis". Both tests
		// expect the same consensus to be collected.
		Files.writeString(laa.resolve("RH1_amp-amplicon_analysis.fastq"), "@BarcodeC0\nAAAA\n+\nIIII\n");
		Path count = Files.writeString(dir.resolve("count.txt"), "RH1_amp 12\n");
		Path master = Files.writeString(dir.resolve("master.fa"), ">RH1_amp\nACGT\n");
		Path report = dir.resolve("out/report.csv");
		SummerizeLaaAndCheck.main(new String[] { demux.toString(), laa.toString(), count.toString(), report.toString(), master.toString(), "run1" });
		assertEquals(">RH1_amp--BarcodeC0\nAAAA\n", Files.readString(dir.resolve("out/run1-RH.fasta")));
	}
}
