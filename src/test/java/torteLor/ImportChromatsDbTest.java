/*
 * Runs the chromat import tools on ab1 files in a temporary source folder and checks both the
 * database rows they create and the copies in a temporary store. Each test makes its own project,
 * plus amplicon and primer rows where file names refer to them, and calls the tool with the
 * project name. It then reads pcr.chromat_report_mv through ROW and checks every stored file with
 * assertStored.
 */
package torteLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static misc.Db.exec;
import static misc.Db.id;
import static misc.Db.query;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import misc.FileManager;

/** The chromat importers: rows in core/pcr and the file copied into the store under its chromat id. */
class ImportChromatsDbTest {
	/**
	 * One |-joined string per chromat of the project, ordered by sequencing primer name; concat_ws
	 * skips null columns, so rows without amplicon or primer come out shorter.
	 */
	static final String ROW = "select concat_ws('|', cell_line_name, amplicon_id, amplicon_name, seq_primer_id, seq_primer_name, project_id, status_name, base_count_q20, origin)"
			+ " from pcr.chromat_report_mv where project_name=? order by seq_primer_name";

	/**
	 * Inserts a project named P plus its id and returns the id; the tools take the name, the
	 * checks use the id.
	 */
	static String project() throws Exception {
		String p = id();
		exec("insert into core.project (project_id, name) values (?,?)", p, "P" + p);
		return p;
	}

	static void assertStored(String project, File store) throws Exception {
		// The split reads the query result as chromat ids joined by |.
		for (String c : query("select chromat_id from core.project_chromat where project_id=?", project).split("\\|")) {
			assertEquals("ab1", Files.readString(FileManager.getFile(c, store).toPath()));
			// Each imported chromat has its file under the store path for its id, and its
			// core.chromat row names the file after the id with 200 Q20 bases.
			assertEquals(c + "|200", query("select filename || '|' || base_count_q20 from core.chromat where chromat_id=?", c));
		}
	}

	@Test
	void importExternalChromats(@TempDir Path dir) throws Exception {
		// s, the first eight characters of an id, keeps the generated names in file names short.
		String p = project(), amp = id(), pr = id(), s = id().substring(0, 8);
		exec("insert into pcr.amplicon (amplicon_id, name) values (?,?)", amp, "AMP" + s);
		exec("insert into pcr.primer (primer_id, name) values (?,?)", pr, "PR" + s);
		Path src = Files.createDirectories(dir.resolve("src"));
		// Underscore-separated cell line, amplicon, primer and well.
		Files.writeString(src.resolve("CL" + s + "_AMP" + s + "_PR" + s + "_A01.ab1"), "ab1");
		// A name with empty fields; only one row is expected, so it must not be imported.
		Files.writeString(src.resolve("___skip.ab1"), "ab1");
		ImportExternalChromats.main(new String[] { "P" + p, src.toString(), dir.resolve("store").toString() });
		assertEquals("CL" + s + "|" + amp + "|AMP" + s + "|" + pr + "|PR" + s + "|" + p + "|OK_VALIDATED|200|GeMSCopy", query(ROW, "P" + p));
		// Exactly one cell line with this name: dividing the length of the result by 32 counts ids
		// of 32 characters.
		assertEquals(1, query("select cell_line_id from core.cell_line where local_name=?", "CL" + s).length() / 32);
		assertStored(p, dir.resolve("store").toFile());
	}

	@Test
	void importExternalChromatsImportsShortNameWithoutPrimer(@TempDir Path dir) throws Exception {
		String p = project(), amp = id(), pr = id(), s = id().substring(0, 8);
		exec("insert into pcr.amplicon (amplicon_id, name) values (?,?)", amp, "AMP" + s);
		exec("insert into pcr.primer (primer_id, name) values (?,?)", pr, "PR" + s);
		Path src = Files.createDirectories(dir.resolve("src"));
		Files.writeString(src.resolve("CL" + s + "_AMP" + s + "_PR" + s + "_A01.ab1"), "ab1");
		// Only cell line and well: imported without amplicon or primer, so its row holds the cell
		// line and A02.ab1 before the shared tail.
		Files.writeString(src.resolve("CL" + s + "_A02.ab1"), "ab1");
		ImportExternalChromats.main(new String[] { "P" + p, src.toString(), dir.resolve("store").toString() });
		String tail = "|" + p + "|OK_VALIDATED|200|GeMSCopy";
		assertEquals("CL" + s + "|" + amp + "|AMP" + s + "|" + pr + "|PR" + s + tail + "|CL" + s + "|A02.ab1" + tail, query(ROW, "P" + p));
		assertStored(p, dir.resolve("store").toFile());
	}

	@Test
	void importExternalChromatsRuthy(@TempDir Path dir) throws Exception {
		String p = project(), s = id().substring(0, 8);
		// Creates the DLA-88 amplicon only if it is absent, then reads back whichever id it has.
		exec("insert into pcr.amplicon (amplicon_id, name) select ?, 'DLA-88' where not exists (select 1 from pcr.amplicon where name='DLA-88')", id());
		String amp = query("select amplicon_id from pcr.amplicon where name='DLA-88'");
		Path src = Files.createDirectories(dir.resolve("src"));
		// C plus s, then _1#: the expected cell line is C plus s followed by -1, with a fixed
		// primer id and name.
		Files.writeString(src.resolve("C" + s + "_1#.ab1"), "ab1");
		ImportExternalChromatsRuthy.main(new String[] { "P" + p, src.toString(), dir.resolve("store").toString() });
		assertEquals("C" + s + "-1|" + amp + "|DLA-88|860fd3fcda4046fea077ab93c2ea54bb|dlaPrimer|" + p + "|OK_VALIDATED|200|GeMSCopy", query(ROW, "P" + p));
		assertStored(p, dir.resolve("store").toFile());
	}

	@Test
	void importKirChromats(@TempDir Path dir) throws Exception {
		String p = project(), amp = id(), f = id(), r = id(), s = id().substring(0, 8);
		exec("insert into pcr.amplicon (amplicon_id, name) values (?,?)", amp, "KIR" + s);
		exec("insert into pcr.primer (primer_id, name) values (?,?),(?,?)", f, "F" + s, r, "R" + s);
		Path src = Files.createDirectories(dir.resolve("src"));
		// Leading number, cell line with a -2 suffix, F or R, then well; the expected cell line
		// drops -2, and F or R picks the forward or reverse primer.
		Files.writeString(src.resolve("01_CL" + s + "-2_F_A01_.ab1"), "ab1");
		Files.writeString(src.resolve("01_CL" + s + "-2_R_A02_.ab1"), "ab1");
		// Not an ab1 file, so it must be ignored.
		Files.writeString(src.resolve("01_CL" + s + "-2_notes.txt"), "not a chromat");
		// Arguments: project name, source, store, amplicon name, forward and reverse primer names.
		ImportKirChromats.main(new String[] { "P" + p, src.toString(), dir.resolve("store").toString(), "KIR" + s, "F" + s, "R" + s });
		String tail = "|" + p + "|OK_VALIDATED|200|GeMSCopy";
		assertEquals("CL" + s + "|" + amp + "|KIR" + s + "|" + f + "|F" + s + tail + "|CL" + s + "|" + amp + "|KIR" + s + "|" + r + "|R" + s + tail,
				query(ROW, "P" + p));
		assertStored(p, dir.resolve("store").toFile());
	}
}
