/*
 * Database-backed checks for two command-line tools. generateRuleSet gets a rule set id and a
 * folder holding a primer table, and must link primers to the matching diploid ambiguity.
 * IdFetcher must print a new id followed by fixed lines. Rows are written and read through
 * misc.Db, and the expected values join several result rows with '|'.
 */
package garriLio;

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

class GarriLioDbTest {

	@Test
	void generateRuleSetLinksResolvingPrimersToAmbiguity(@TempDir Path dir) throws Exception {
		// The 8-character suffix from a new id makes the pair and primer names unique in a shared
		// database, so rows left by earlier runs cannot match.
		String rs = id(), amb = id(), p1 = id(), p2 = id(), s = id().substring(0, 8);
		exec("insert into genotype.diploid_ambiguity (diploid_ambiguity_id, rule_set_id) values (?,?)", amb, rs);
		exec("insert into genotype.diploid_ambiguous_pair (diploid_ambiguous_pair_id, diploid_ambiguity_id, name) values (?,?,?)", id(), amb, "A*01+A*02" + s);
		exec("insert into pcr.primer (primer_id, name) values (?,?),(?,?)", p1, "P1" + s, p2, "P2" + s);
		// The first row names P1, NOPRIMER and P2 for the pair; the second names a pair absent
		// from the database. Only two links are expected, so neither NOPRIMER nor the UNKNOWN row
		// may add one.
		Files.writeString(dir.resolve("DiploidAmbiguityResolving.txt"), "A*01+A*02" + s + "\tP1" + s + "\tNOPRIMER\tP2" + s + "\nUNKNOWN\tP1" + s + "\n");
		generateRuleSet.main(new String[] { rs, dir.toString() });
		// Ordering by the boolean primer_id=p2 puts the p1 row (false) before the p2 row (true),
		// which fixes the order of the joined result.
		assertEquals(p1 + "|" + p2, query("select primer_id from genotype.diploid_ambiguity_primer where diploid_ambiguity_id=? order by primer_id=?", amb, p2));
	}

	@Test
	void idFetcherPrintsAnId() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so a failing main cannot
		// leave later tests writing into the buffer.
		System.setOut(new PrintStream(buf));
		try {
			IdFetcher.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().split("\n");
		// The first printed line must be exactly 32 lowercase hex characters; the message argument
		// shows the actual line on failure.
		assertTrue(lines[0].matches("[0-9a-f]{32}"), lines[0]);
		assertEquals("0|H019-63-C09(1).ab1|3|H019-63-C09(1).ab1|6|H019-63-C09(1).ab1", String.join("|", java.util.Arrays.copyOfRange(lines, 1, 7)));
	}
}
