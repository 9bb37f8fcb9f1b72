/*
 * Inserts one rule set into the database at URL and checks two tools against it. ExtraceRuleSet
 * writes the rule set's tables to text files. TransferRuleSetByVersion copies the same rows, under
 * a new version, into the database at DEST_URL. Every id is new and the locus name carries one, so
 * each test finds only its own rows.
 */
package lannenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static misc.Db.DEST_URL;
import static misc.Db.URL;
import static misc.Db.execOn;
import static misc.Db.id;
import static misc.Db.queryOn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A rule set version (two types, an exon, a match, a SNP, a diploid ambiguity) dumped to files and copied to gemsdev2. */
class RuleSetDbTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own ids and locus
	 * name.
	 */
	String rs = id(), t1 = id(), t2 = id(), amb = id(), locus = "LOC" + id();

	/**
	 * Builds the rows in dependency order: backbone, locus, active rule set version 1.0, two
	 * types, then an exon and a match for A*01, a rule set SNP, and a diploid ambiguity with two
	 * pairs.
	 */
	void insertRuleSet() throws Exception {
		String bb = id(), loc = id();
		execOn(URL, "insert into core.backbone_sequence (backbone_sequence_id, sequence) values (?,?)", bb, "ACGTACGT");
		execOn(URL, "insert into genotype.locus (locus_id, name, backbone_sequence_id) values (?,?,?)", loc, locus, bb);
		execOn(URL, "insert into genotype.rule_set (rule_set_id, locus_id, version, active) values (?,?,'1.0',true)", rs, loc);
		// Both types share disambiguous_name G1. A*01 is unlocked and dated, while A*02 is locked
		// with a null date, so the copy check covers both locked values and a null date.
		execOn(URL, "insert into genotype.type_set (type_set_id, rule_set_id, name, sequence, deprecated, disambiguous_name, locked, date_edited)"
				+ " values (?,?,'A*01','ACGT',false,'G1',false,'2012-03-04'),(?,?,'A*02','ACGA',false,'G1',true,null)", t1, rs, t2, rs);
		execOn(URL, "insert into genotype.type_set_exon (type_set_exon_id, type_set_id, number, start_position_ale_seq, stop_position_ale_seq,"
				+ " start_position_bb_seq, stop_position_bb_seq, align_param_gap_open, align_param_gap_extend) values (?,?,2,1,4,5,8,4,3)", id(), t1);
		execOn(URL, "insert into genotype.match (match_id, type_set_id, position, genotype, not_match, match_type, deletion_count, date_edited)"
				+ " values (?,?,3,'G',false,'SUBSTITUTION',0,'2012-03-04')", id(), t1);
		execOn(URL, "insert into genotype.rule_set_snp (rule_set_snp_id, rule_set_id, position, genotype) values (?,?,3,'G')", id(), rs);
		execOn(URL, "insert into genotype.diploid_ambiguity (diploid_ambiguity_id, rule_set_id) values (?,?)", amb, rs);
		// A*03+A*04 is inserted first, yet the expected file lists the pairs in name order.
		execOn(URL, "insert into genotype.diploid_ambiguous_pair (diploid_ambiguous_pair_id, diploid_ambiguity_id, name) values (?,?,'A*03+A*04'),(?,?,'A*01+A*02')", id(), amb, id(), amb);
	}

	@Test
	void extraceRuleSetWritesTheRuleSetFiles(@TempDir Path dir) throws Exception {
		insertRuleSet();
		// Arguments are version, locus name and output folder.
		ExtraceRuleSet.main(new String[] { "1.0", locus, dir.toString() });
		// The backbone is written as FASTA headed by the locus name, with no trailing newline.
		assertEquals(">" + locus + "\nACGTACGT", Files.readString(dir.resolve("backbone.fa")));
		assertEquals("A*01\tACGT\nA*02\tACGA\n", Files.readString(dir.resolve("sequence.txt")));
		// The exon file keeps the number and both position pairs but not the alignment gap
		// parameters.
		assertEquals("A*01\t2\t1\t4\t5\t8\n", Files.readString(dir.resolve("exon.txt")));
		assertEquals("A*01\t3\tG\tSUBSTITUTION\t0\n", Files.readString(dir.resolve("match.txt")));
		assertEquals("3\tG\n", Files.readString(dir.resolve("ruleSetSnp.txt")));
		// Types sharing a disambiguous_name are listed on one tab-separated line under that name.
		assertEquals("G1\tA*01\tA*02\t\n", Files.readString(dir.resolve("haploidAmbiguity.txt")));
		assertEquals("A*01+A*02\tA*03+A*04\t\n", Files.readString(dir.resolve("Diploidambiguity.txt")));
	}

	@Test
	void transferRuleSetByVersionCopiesToTheDestination() throws Exception {
		insertRuleSet();
		String destLoc = id();
		// The destination needs a locus of the same name, and the copied rule set is expected
		// under this destination locus id.
		execOn(DEST_URL, "insert into genotype.locus (locus_id, name) values (?,?)", destLoc, locus);
		// Arguments are source version, destination version and locus name.
		TransferRuleSetByVersion.main(new String[] { "1.0", "2.0", locus });
		// The rule set keeps its id but carries the new version and is active.
		assertEquals(rs, queryOn(DEST_URL, "select rule_set_id from genotype.rule_set where locus_id=? and version='2.0' and active", destLoc));
		// locked prints as t or f. A*02's null date becomes empty text through coalesce, which
		// leaves a trailing space.
		assertEquals("A*01 ACGT G1 f 2012-03-04|A*02 ACGA G1 t ", queryOn(DEST_URL,
				"select concat_ws(' ', name, sequence, disambiguous_name, locked, coalesce(date_edited::date::text, '')) from genotype.type_set where rule_set_id=? order by name", rs));
		// Unlike the exon file, the copy keeps the gap parameters 4 and 3.
		assertEquals("2 1 4 5 8 4 3", queryOn(DEST_URL, "select concat_ws(' ', number, start_position_ale_seq, stop_position_ale_seq, start_position_bb_seq,"
				+ " stop_position_bb_seq, align_param_gap_open, align_param_gap_extend) from genotype.type_set_exon where type_set_id=?", t1));
		assertEquals("3 G f SUBSTITUTION 0 2012-03-04", queryOn(DEST_URL,
				"select concat_ws(' ', position, genotype, not_match, match_type, deletion_count, date_edited::date) from genotype.match where type_set_id=?", t1));
		assertEquals("3 G", queryOn(DEST_URL, "select position || ' ' || genotype from genotype.rule_set_snp where rule_set_id=?", rs));
		assertEquals("A*01+A*02|A*03+A*04", queryOn(DEST_URL, "select p.name from genotype.diploid_ambiguous_pair p join genotype.diploid_ambiguity a"
				+ " on p.diploid_ambiguity_id=a.diploid_ambiguity_id where a.rule_set_id=? order by p.name", rs));
	}
}
