/*
 * Runs the dataFix tools against database rows and store folders created by each test, then reads
 * the rows back to check what the tools changed. Rows are inserted with exec and keys come from
 * id. Each check reads a single value that the select builds with || or concat_ws. The two
 * permission tests work in the shared chromat store and remove their folders and rows in finally
 * blocks.
 */
package dataFix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static misc.Db.exec;
import static misc.Db.id;
import static misc.Db.query;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import misc.FileManager;

/** The dataFix database tools, run against the local server (db/setup) on rows made here. */
class DataFixDbTest {
	/**
	 * An absolute store path outside the temporary folders, so the permission tests create real
	 * folders there and remove them afterwards.
	 */
	static final File STORE = new File("/home/appuser/GeMS/GeMSFileSystem/");
	/**
	 * Placeholders in order: chromat id, project, experiment, coordinate, cell line, amplicon and
	 * sequencing primer; tests pass null for the columns they don't use.
	 */
	static final String MV = "insert into pcr.chromat_report_mv (chromat_id, project_name, experiment_name, coordinate, cell_line_name, amplicon_name, seq_primer_name) values (?,?,?,?,?,?,?)";

	@Test
	void addAmpliconSeqRenamesAmpliconOfProject(@TempDir Path dir) throws Exception {
		String amp = id(), c = id(), newName = "N" + c, oldName = "O" + c;
		exec("insert into pcr.amplicon (amplicon_id, name) values (?,?)", amp, newName);
		exec(MV, c, "CYNO-MHC-ProbeSequencing-2", null, null, null, oldName, null);
		// Tab-separated with a header line; each row gives the new amplicon name first and the old
		// name found in the chromat row second.
		Path in = Files.writeString(dir.resolve("in.txt"), "name\tseq\n" + newName + "\t" + oldName + "\n");
		AddAmpliconSeq.main(new String[] { in.toString() });
		// The tool must set both the name and the id of the renamed amplicon.
		assertEquals(newName + "|" + amp, query("select amplicon_name || '|' || amplicon_id from pcr.chromat_report_mv where chromat_id=?", c));
	}

	@Test
	void changePermissionOpensTheChromatFolder() throws Exception {
		String c = id();
		File f = FileManager.getFile(c, STORE), p1 = f.getParentFile();
		try {
			p1.mkdirs();
			Files.writeString(f.toPath(), "ab1");
			// Gives p1 a non-root owner; an exit code of 0 shows the test was allowed to change
			// owners.
			assertEquals(0, new ProcessBuilder("chown", "12345:12345", p1.toString()).start().waitFor());
			// the tool climbs while the listing of the parent shows root: it must stop at p1
			String listing = new String(new ProcessBuilder("ls", "-l", p1.getParent()).start().getInputStream().readAllBytes());
			assertFalse(listing.contains("root"), listing);
			exec(MV, c, null, "CancerGeneStudy-Batch06_8R", null, null, null, null);
			ChangePermission.main(new String[0]);
			assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(p1.toPath())));
			assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
		} finally {
			exec("delete from pcr.chromat_report_mv where chromat_id=?", c);
			// Deletes the top two levels of the chromat's path, named by its first character and
			// the next three, which hold every folder made above.
			FileManager.delete(new File(STORE, c.substring(0, 1) + "/" + c.substring(1, 4)));
		}
	}

	@Test
	void changePermission2OpensTheThirdLevelOfTheStore() throws Exception {
		String c = id();
		File f = FileManager.getFile(c, STORE);
		// Third level of the store path: first character, then characters 1 to 3, then 4 to 6 of
		// the chromat id.
		File top = new File(STORE, c.substring(0, 1) + "/" + c.substring(1, 4) + "/" + c.substring(4, 7));
		try {
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), "ab1");
			// Links the chromat to a fixed experiment id through plate_coord, the table this
			// tool's chromat is found through.
			exec("insert into pcr.plate_coord (plate_coord_id, experiment_id, chromat_id) values (?,?,?)", id(), "5331d32c377048a8a1601c39c68c6f69", c);
			ChangePermission2.main(new String[0]);
			assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(top.toPath())));
			assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
		} finally {
			exec("delete from pcr.plate_coord where chromat_id=?", c);
			FileManager.delete(new File(STORE, c.substring(0, 1) + "/" + c.substring(1, 4)));
		}
	}

	@Test
	void renameCelllineByCoordSetsCellLineId() throws Exception {
		String cl = id(), c = id(), name = "CL" + c + "-1";
		exec("insert into core.cell_line (cell_line_id, local_name) values (?,?)", cl, name);
		// Coordinate B07 and a cell line name matching the core.cell_line row inserted above, so
		// the tool can fill cell_line_id.
		exec(MV, c, "UCLA-48Panel-022708", null, "B07", name, null, null);
		RenameCelllineByCoord.main(new String[0]);
		assertEquals(cl, query("select cell_line_id from pcr.chromat_report_mv where chromat_id=?", c));
	}

	@Test
	void renameCelllineByCoordKeepsCellLineIdOfUnmatchedName() throws Exception {
		// No core.cell_line row bears this name, so the cell_line_id set below must survive the
		// run.
		String cl = id(), c = id();
		exec(MV, c, "UCLA-48Panel-022708", null, "B08", "CL" + c + "-1", null, null);
		exec("update pcr.chromat_report_mv set cell_line_id=? where chromat_id=?", cl, c);
		RenameCelllineByCoord.main(new String[0]);
		assertEquals(cl, query("select cell_line_id from pcr.chromat_report_mv where chromat_id=?", c));
	}

	@Test
	void renameCelllineByTableMovesChromatToCorrectAmplicon(@TempDir Path dir) throws Exception {
		String amp = id(), pf = id(), pr = id(), c = id(), cl = "CL" + c, right = "R" + c;
		exec("insert into pcr.primer (primer_id, name) values (?,?),(?,?)", pf, "PF" + c, pr, "PR" + c);
		exec("insert into pcr.amplicon (amplicon_id, name, fwd_primer_id, rev_primer_id) values (?,?,?,?)", amp, right, pf, pr);
		// The chromat starts on amplicon WRONG with sequencing primer M13F at coordinate C03.
		exec(MV, c, null, null, "C03", cl, "WRONG", "M13F");
		// Columns: current amplicon, cell line, coordinate and target amplicon.
		Path in = Files.writeString(dir.resolve("rename.csv"), "WRONG," + cl + ",C03," + right + "\n");
		RenameCelllineByTable.main(new String[] { in.toString() });
		// Expected after the move: the target amplicon with its forward and reverse primers, and
		// the sequencing primer replaced by the forward primer.
		assertEquals(amp + "|" + right + "|" + pf + "|PF" + c + "|" + pr + "|PR" + c + "|" + pf + "|PF" + c,
				query("select concat_ws('|', amplicon_id, amplicon_name, fwd_primer_id, fwd_primer_name, rev_primer_id, rev_primer_name, seq_primer_id, seq_primer_name) from pcr.chromat_report_mv where chromat_id=?", c));
	}

	@Test
	void renameExperimentsRenamesChromatsAndFolder(@TempDir Path dir) throws Exception {
		String exp = id(), c = id();
		exec("insert into pcr.plate_coord (plate_coord_id, experiment_id, coordinate, chromat_id) values (?,?,?,?)", id(), exp, "A01", c);
		// Plate folder whose second underscore field is the old name; the rename file maps it in
		// its first column to the experiment id in its fourth.
		Path plate = Files.createDirectories(dir.resolve("P_OLD_X_Y"));
		Files.writeString(plate.resolve("s_A01.ab1"), "ab1");
		Path in = Files.writeString(dir.resolve("rename.txt"), "P_OLD_X_Y\ta\tb\t" + exp + "\n");
		RenameExperiments.main(new String[] { dir.toString(), in.toString() });
		// The folder gets the experiment id in place of OLD, and the file's leading s becomes the
		// chromat id found at coordinate A01.
		assertTrue(Files.exists(dir.resolve("P_" + exp + "_X_Y").resolve(c + "_A01.ab1")));
		assertFalse(Files.exists(plate));
	}

	@Test
	void getCellLineIdsWritesIdPerName(@TempDir Path dir) throws Exception {
		String cl = id(), name = "CL" + cl;
		exec("insert into core.cell_line (cell_line_id, local_name) values (?,?)", cl, name);
		// The second name matches no cell line, so its line is written with null.
		Path in = Files.writeString(dir.resolve("names.txt"), name + "\nNOPE" + cl + "\n");
		Path out = dir.resolve("ids.csv");
		getCellLineIds.main(new String[] { in.toString(), out.toString() });
		assertEquals(name + "," + cl + "\nNOPE" + cl + ",null\n", Files.readString(out));
	}

	@Test
	void getSwapExpIdWritesPlateNames(@TempDir Path dir) throws Exception {
		String e1 = id(), e2 = id(), e3 = id();
		exec("insert into pcr.experiment (experiment_id, plate_name) values (?,?),(?,?),(?,?)", e1, "PL1", e2, "PL2", e3, "PL3");
		// A line naming two experiment ids becomes Swap with both plate names, and a line about
		// swapping chromat coordinates becomes Rotate with one. Each output line starts with the
		// first 20 characters of the log line, so the milliseconds are dropped.
		Path in = Files.writeString(dir.resolve("log.txt"),
				"2011-01-01 10:00:00,000 INFO ReAssociatePlates experiment one id: " + e1 + " experiment two id: " + e2 + "\n"
				+ "2011-01-02 11:00:00,000 INFO Preparing to swap chromat coordinates of " + e3 + "\n");
		Path out = dir.resolve("out.txt");
		getSwapExpId.main(new String[] { in.toString(), out.toString() });
		assertEquals("2011-01-01 10:00:00,\tSwap\tPL1\tPL2\n2011-01-02 11:00:00,\tRotate\tPL3\n", Files.readString(out));
	}
}
