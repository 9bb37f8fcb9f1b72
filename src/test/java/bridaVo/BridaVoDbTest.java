/*
 * Runs two bridaVo tools against the database through the misc.Db helpers, with id() supplying the
 * identifiers used in fixture rows. FixRuleSet reads type-set ids from a file and is expected to
 * insert the same six substitution matches for each id. GetRecentProject takes a day count and an
 * output path, and should list only projects whose chromats were created within that window.
 */
package bridaVo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static misc.Db.exec;
import static misc.Db.id;
import static misc.Db.query;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BridaVoDbTest {

	@Test
	void fixRuleSetInsertsSixMatchesPerTypeSet(@TempDir Path dir) throws Exception {
		String t1 = id(), t2 = id();
		Path in = Files.writeString(dir.resolve("ids.txt"), t1 + "\n" + t2 + "\n");
		FixRuleSet.main(new String[] { in.toString() });
		String rows = "112 GG|113 AA|118 GG|123 AA|124 CC|125 AA";
		// Only non-negated substitution matches with no deletions are selected, ordered by
		// position, so both type sets must yield exactly the six expected position and genotype
		// pairs.
		String sql = "select position || ' ' || genotype from genotype.match where type_set_id=? and match_type='SUBSTITUTION' and not not_match and deletion_count=0 order by position";
		assertEquals(rows, query(sql, t1));
		assertEquals(rows, query(sql, t2));
	}

	@Test
	void getRecentProjectListsProjectsOfTheLastDays(@TempDir Path dir) throws Exception {
		String recent = "NEW" + id(), old = "OLD" + id();
		exec("insert into pcr.chromat_report_mv (chromat_id, project_name) values (?,?)", id(), recent);
		// The old project is dated 30 days back, outside the 7-day window passed below; the recent
		// row leaves creation_date unset, yet the test expects it listed.
		exec("insert into pcr.chromat_report_mv (chromat_id, project_name, creation_date) values (?,?, now() - interval '30 days')", id(), old);
		Path out = dir.resolve("projects.txt");
		GetRecentProject.main(new String[] { "7", out.toString() });
		String text = Files.readString(out);
		assertTrue(text.contains(recent + "\n"));
		assertFalse(text.contains(old));
	}
}
