/*
 * Runs tools that read and write the pcr schema in the database at Db.URL. Each test inserts its
 * own rows, keyed by fresh ids and an 8-character name suffix so runs do not collide, and then
 * queries the result. A reachable PostgreSQL server is a precondition of every test here.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static misc.Db.exec;
import static misc.Db.id;
import static misc.Db.query;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiscDbToolsTest {

	@Test
	void reAssociateResolvingChromatsCopiesProjectOfMainWell(@TempDir Path dir) throws Exception {
		// s makes the plate and project names unique to this run.
		String e = id(), pc = id(), proj = id(), target = id(), s = id().substring(0, 8);
		exec("insert into pcr.experiment (experiment_id, plate_name) values (?,?)", e, "MAIN" + s);
		exec("insert into pcr.plate_coord (plate_coord_id, coordinate) values (?,?)", pc, "A03");
		// The source chromat carries the project and hangs on main plate MAIN+s at A03. The target
		// row has only the new plate name NEW+s and B05.
		exec("insert into pcr.chromat_report_mv (chromat_id, project_id, project_name, parent_experiment_id, parent_coordinate_id) values (?,?,?,?,?)",
				id(), proj, "PROJ" + s, e, pc);
		exec("insert into pcr.chromat_report_mv (chromat_id, experiment_name, coordinate) values (?,?,?)", target, "NEW" + s, "B05");
		// After a header row, the single data row maps main plate and coordinate to new plate and
		// coordinate, with sequencing primer ASEQ3.
		Path csv = Files.writeString(dir.resolve("asso.csv"), "x,main plate,main coord,new plate,new coord,primer\n1,MAIN" + s + ",A03,NEW" + s + ",B05,ASEQ3\n");
		ReAssociateResolvingChromats.main(new String[] { csv.toString() });
		// The target must end up with the source's project id and name plus the primer name;
		// concat_ws joins them with spaces.
		assertEquals(proj + " PROJ" + s + " ASEQ3", query("select concat_ws(' ', project_id, project_name, seq_primer_name) from pcr.chromat_report_mv where chromat_id=?", target));
	}

	@Test
	void updateAmpliconSequenceStoresTheGivenRange(@TempDir Path dir) throws Exception {
		String p = id(), amp = "AMP" + id().substring(0, 8);
		exec("insert into pcr.primer (primer_id, name, sequence) values (?,?,?)", p, "F" + amp, "acgtac");
		exec("insert into pcr.amplicon (amplicon_id, name, fwd_primer_id) values (?,?,?)", id(), amp, p);
		Path fa = Files.writeString(dir.resolve("bb.fa"), ">bb\nttttACGTACGG\nGGGCAT\n");
		// The CSV names the amplicon in lower case while the table holds it in upper case. The
		// range is 1-based 5 to 17 of the joined backbone ttttACGTACGGGGGCAT.
		Path csv = Files.writeString(dir.resolve("asso.csv"), amp.toLowerCase() + ",5,17\n");
		UpdateAmpliconSequence.main(new String[] { csv.toString(), fa.toString() });
		// Bases 5 to 17 give the 13 bases ACGTACGGGGGCA, stored in upper case.
		assertEquals("ACGTACGGGGGCA", query("select sequence from pcr.amplicon where name=?", amp));
	}

	@Test
	void testDBConnectionPrintsServer() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			TestDBConnection.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The output must be exactly one line naming a numeric server version and ending in
		// "successful.", then an empty line.
		assertTrue(buf.toString().matches("Connection to PostgreSQL [0-9.]+.* successful.\\n\\n"), buf.toString());
	}
}
