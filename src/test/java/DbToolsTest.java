/*
 * Each test seeds database rows with exec and runs a tool's main on files written to a temporary
 * folder. It then checks lines of the output CSVs, or, for the amplicon update, the stored row
 * read back with query. pcrWell seeds one cell line's PCR well, and runHla drives either HLA
 * generator and checks the results they share.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static misc.Db.exec;
import static misc.Db.id;
import static misc.Db.query;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The default-package database tools: primer set-up sheets from the PCR plate of each cell line, amplicon sequences. */
class DbToolsTest {
	/**
	 * JUnit makes a new instance for each test, so s comes from a fresh id each time, and the
	 * project, cell line and plate PL<s> names are new on every run.
	 */
	String s = id().substring(0, 8), project = "AMB" + s, cl = "CL" + s;

	/** A chromat of cell line cl whose PCR well is plate PL<s> / coord. */
	void pcrWell(String amplicon, String protocol, String seqPrimer, String coord) throws Exception {
		// The experiment row gives the plate name and the plate_coord row gives the well. The
		// chromat row ties both to the cell line, stored in lower case, and to the amplicon, PCR
		// protocol and sequencing primer.
		String e = id(), pc = id();
		exec("insert into pcr.experiment (experiment_id, plate_name) values (?,?)", e, "PL" + s);
		exec("insert into pcr.plate_coord (plate_coord_id, coordinate) values (?,?)", pc, coord);
		exec("insert into pcr.chromat_report_mv (chromat_id, cell_line_name, project_name, amplicon_name, pcr_protocol_name, seq_primer_name, parent_experiment_id, parent_coordinate_id)"
				+ " values (?,?,?,?,?,?,?,?)", id(), cl.toLowerCase(), project, amplicon, protocol, seqPrimer, e, pc);
	}

	void runHla(Path dir, boolean batch037) throws Exception {
		// AUS names the cell line for A, B and C with primers P1 to P3. Each locus file has a
		// header whose third and later columns name GeMS primers, followed by one row for the cell
		// line.
		Path aus = Files.writeString(dir.resolve("aus.csv"), cl + ",HLA-A,P1\n" + cl + ",HLA-B-Single,P2\n" + cl + ",HLAC,P3\n");
		Path a = Files.writeString(dir.resolve("a.csv"), ",,GP1,GP2\n" + cl + ",HLA-A,N,\n");
		Path b = Files.writeString(dir.resolve("b.csv"), ",,GB1\n" + cl + ",HLA-B-Single,N\n");
		Path c = Files.writeString(dir.resolve("c.csv"), ",,GC1\n" + cl + ",HLAC,N\n");
		String[] args = { project, aus.toString(), a.toString(), b.toString(), c.toString(), dir.toString() };
		if (batch037) CreateAmbPrimerSetupFilesBatch037.main(args);
		else CreateAmbPrimerSetupFiles.main(args);
		// Shared start of the first labSetUp and GeMS data rows: the cell line three times, the
		// amplicon, the B07 well from pcrWell, the AUS primer P1, and A01.
		String row = cl + "," + cl + "," + cl + ",HLA-A,B07,P1,A01,";
		assertEquals(row + "2,A01,,A01,", Files.readString(dir.resolve("labSetUp.csv")).split("\n")[1]);
		assertEquals(row + "GP1,A01,EmptyF,A01,EmptyF,A01,", Files.readString(dir.resolve("GeMS.csv")).split("\n")[1]);
		assertEquals("1,A01,1,A01,,A01,,A01,", Files.readString(dir.resolve("seqMMCoord.csv")).split("\n")[2]);
		assertAssociation(dir, 3, "P1", "GP1", "EmptyAmplicon", "EmptyAmplicon");
		String[] lab = Files.readString(dir.resolve("labSetUp.csv")).split("\n");
		String[] gems = Files.readString(dir.resolve("GeMS.csv")).split("\n");
		String[] seq = Files.readString(dir.resolve("seqMMCoord.csv")).split("\n");
		for (int i = 1; i <= 3; i++) { // the A, B and C rows carry the well of their labSetUp row (a header row comes before each there)
			String well = lab[2 * i - 1].split(",")[6];
			assertEquals(well, gems[i].split(",")[6]);
			assertEquals(well, seq[i + 1].split(",")[1]);
		}
	}

	void assertAssociation(Path dir, int rows, String... primers) throws Exception {
		String[] lines = Files.readString(dir.resolve("association.csv")).split("\n");
		// One header line plus rows lines per slot; for example, three rows and four primers make
		// 13 lines.
		assertEquals(rows * primers.length + 1, lines.length);
		// Checks only the first line of each slot, line i*rows+1, which holds plate PL<s>, well
		// B07 and resolving primer number i+1.
		for (int i = 0; i < primers.length; i++)
			assertEquals(cl + ",PL" + s + ",B07," + project + "-Resolving_" + (i + 1) + "F,A01," + primers[i] + ",", lines[i * rows + 1]);
	}

	@Test
	void createAmbPrimerSetupFiles(@TempDir Path dir) throws Exception {
		pcrWell("HLA-A", "HLA-A", null, "B07");
		runHla(dir, false);
	}

	@Test
	void createAmbPrimerSetupFilesGivesBlankAusEntryNoSlot(@TempDir Path dir) throws Exception {
		// an A cell line in AUS with blank primer cells: its GeMS primer takes slot 1 in seqMMCoord too, as in GeMS.csv
		Path aus = Files.writeString(dir.resolve("aus.csv"), cl + ",HLA-A,,\n");
		Path a = Files.writeString(dir.resolve("a.csv"), ",,GP1\n" + cl + ",HLA-A,N\n");
		Path none = Files.writeString(dir.resolve("none.csv"), ",,X\n");
		// none.csv holds only a header and is passed as both the B file and the C file.
		String[] args = { project, aus.toString(), a.toString(), none.toString(), none.toString(), dir.toString() };
		CreateAmbPrimerSetupFiles.main(args);
		assertEquals("1,A01,,A01,,A01,,A01,", Files.readString(dir.resolve("seqMMCoord.csv")).split("\n")[2]);
		CreateAmbPrimerSetupFilesBatch037.main(args);
		assertEquals("1,A01,,A01,,A01,,A01,", Files.readString(dir.resolve("seqMMCoord.csv")).split("\n")[2]);
	}

	@Test
	void createAmbPrimerSetupFilesBatch037(@TempDir Path dir) throws Exception {
		// The C01 well sequenced with M13F shares its cell line and amplicon with the B07 well; if
		// the batch tool picked it, the B07 checks in runHla would fail.
		pcrWell("HLA-A", "PCR-Rerun Sequencing", "M13F", "C01");
		pcrWell("HLA-A", "PCR-Rerun Sequencing", "ASEQ3", "B07");
		// only the row sequenced with ASEQ3 gives the PCR well of HLA-A
		runHla(dir, true);
	}

	@Test
	void createAmbPrimerSetupFilesDPDQ(@TempDir Path dir) throws Exception {
		pcrWell("DPA-M", "GENERAL", null, "B07");
		Path dpa = Files.writeString(dir.resolve("dpa.csv"), ",,D1,D2\n" + cl + ",DPA-M,N,A\n");
		Path dpb = Files.writeString(dir.resolve("dpb.csv"), ",,D3\n");
		Path dqb = Files.writeString(dir.resolve("dqb.csv"), ",,D4\n");
		CreateAmbPrimerSetupFilesDPDQ.main(new String[] { project, dpa.toString(), dpb.toString(), dqb.toString(), dir.toString() });
		// With no AUS primer, the well is followed by slot numbers 1 and 2, whose GeMS primers are
		// D1 and D2 on the next line.
		assertEquals(cl + ",DPA-M,B07,1,A01,2,A01,", Files.readString(dir.resolve("labSetUp.csv")).split("\n")[1]);
		assertEquals(cl + ",DPA-M,B07,D1,A01,D2,A01,EmptyF,A01,", Files.readString(dir.resolve("GeMS.csv")).split("\n")[1]);
		assertAssociation(dir, 1, "D1", "D2", "EmptyAmplicon");
	}

	@Test
	void updateAmpliconSequenceCutsAmpliconBetweenPrimers(@TempDir Path dir) throws Exception {
		String amp = "AMP" + s;
		exec("insert into pcr.amplicon (amplicon_id, name) values (?,?)", id(), amp);
		// The two FASTA lines join to ttttACGTACGGGGGCATGGAA. The forward primer ACGTAC starts
		// after tttt, and CATGG, the reverse complement of CCATG, ends two bases before the end,
		// which yields the expected ACGTACGGGGGCATGG.
		Files.writeString(Files.createDirectories(dir.resolve("bb")).resolve("BB001.fa"), ">BB001\nttttACGTAC\nGGGGGCATGGAA\n");
		// In the data row, column 4 holds the backbone BB001-x, whose sequence the test puts in
		// bb/BB001.fa, and columns 5 and 7 hold the forward and reverse primers.
		Path csv = Files.writeString(dir.resolve("asso.csv"), "amplicon,a,b,c,backbone,F,c,R\n" + amp + ",,,,BB001-x,ACGTAC,,CCATG\n");
		UpdateAmpliconSequence.main(new String[] { csv.toString(), dir.resolve("bb").toString() });
		// the cut ends with the reverse primer site
		assertEquals("ACGTACGGGGGCATGG ACGTACGGGGGCATGG", query("select sequence || ' ' || masked_sequence from pcr.amplicon where name=?", amp));
	}
}
