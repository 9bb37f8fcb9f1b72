/*
 * Copies one locus's rule set, chosen by version, from a source PostgreSQL database into a
 * destination database under a new version label, together with its type sets, exons, matches, SNP
 * positions, diploid ambiguities and their pairs. main opens both connections and hands them to
 * transfer. transfer resolves the locus id on each side, loads the whole source graph through the
 * get* readers, and goes on only if the destination has no rule set with the target version.
 * transferRuleSet then writes the graph parents first through the insert* methods, inside one
 * transaction on the destination connection. Every copied row keeps the id it had in the source.
 */
package lannenor;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class TransferRuleSetByVersion {

	/**
	 * Expects three arguments: source version, destination version and locus name. They are read
	 * before the try, so with fewer than three the ArrayIndexOutOfBoundsException escapes main
	 * uncaught. Later failures, including RuntimeExceptions thrown by the type set loaders, are
	 * caught below and reported only as a message on stderr.
	 */
	public static void main(String[] args) {

		String versionInSourceDB = args[0];
		String versionInDestDB = args[1];
		String locus = args[2];

		// Each URL can be overridden with a system property, for example -Dgems.db.destUrl=...,
		// and otherwise the literal default is used.
		String sourceDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db-source.example:5432/gemsprod");
		String destDBurl = System.getProperty("gems.db.destUrl", "jdbc:postgresql://203.0.113.10:5432/gemsdev2");

		try {
			// Loads the PostgreSQL JDBC driver class. A ClassNotFoundException here lands in the
			// catch below before any connection is attempted.
			Class.forName("org.postgresql.Driver");
			Connection srcDB = null;
			Connection destDB = null;

			String postgreUser = "gems";
			String postgrePwd = "<SOURCE_DB_PASSWORD>";

			srcDB = DriverManager.getConnection(sourceDBurl, postgreUser, postgrePwd);
			// Both connections use the same user name but different passwords. The password
			// variable is reassigned between the two getConnection calls, so swapping their order
			// would pair each URL with the other password.
			postgrePwd = "<DEST_DB_PASSWORD>";
			destDB = DriverManager.getConnection(destDBurl, postgreUser, postgrePwd);

			transfer(versionInSourceDB, versionInDestDB, locus, srcDB, destDB);

			closeResources(null, null, srcDB);
			closeResources(null, null, destDB);

		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Nothing is read or written unless both databases have exactly one locus row with the given
	 * name. getLocusId has already printed why it returned null.
	 */
	private static void transfer(String versionInSourceDB, String versionInDestDB, String locus, Connection srcDB,
			Connection destDB) {
		String srcLocusId = getLocusId(locus, srcDB);
		String destLocusId = getLocusId(locus, destDB);

		if (srcLocusId == null || destLocusId == null) {
			return;
		}

		System.out.println("srcLocusId : " + srcLocusId);
		System.out.println("destLocusId : " + destLocusId);

		// The source side loads the full object graph. The destination side only checks whether
		// the target version exists, and passes false so that a missing row, the expected case
		// here, prints no error.
		RuleSet srcRuleSet = getFullRuleSet(versionInSourceDB, srcLocusId, srcDB, true);
		RuleSet destRuleSet = getRuleSet(versionInDestDB, destLocusId, destDB, false);

		// only copy when the source version exists and the destination version does not yet
		if (srcRuleSet != null && destRuleSet == null) {
			System.out.println("srcRuleSet : " + srcRuleSet.getId() + " " + srcRuleSet.getLocusId() + " " + srcRuleSet.getVersion());

			// The version is overwritten on the loaded object so that insertRuleSet writes the
			// destination label. For example, copying source version 3.1 as 3.2 stores a rule_set
			// row with version 3.2 that keeps the source rule_set_id.
			srcRuleSet.setVersion(versionInDestDB);
			transferRuleSet(srcRuleSet, destLocusId, destDB);

			closeResources(null, null, srcDB);
			closeResources(null, null, destDB);
		}
	}

	/**
	 * Auto-commit is turned off, so every insert runs in one transaction: the destination gets
	 * either the whole rule set or, after rollback, none of it. Rows go in parents first: the rule
	 * set, then each type set followed by its exons and matches, then SNP positions, then each
	 * diploid ambiguity followed by its pairs. No child row of this graph is written before the
	 * row it refers to. Exceptions are not rethrown, so the caller can tell a rolled-back copy
	 * from a committed one only through the printed output.
	 */
	private static void transferRuleSet(RuleSet srcRuleSet, String destLocusId, Connection destDB) {
		try {
			destDB.setAutoCommit(false);
			
			insertRuleSet(srcRuleSet, destLocusId, destDB);

			for (TypeSet typeSet : srcRuleSet.getTypeSet()) {
				insertTypeSet(destDB, typeSet);

				for (TypeSetExonVO exonVO : typeSet.getExons()) {
					insertionExon(destDB, exonVO);
				}

				for (Match match : typeSet.getMatches()) {
					insertMatch(destDB, match);
				}
			}

			for (RuleSetSnpPosition snpPosition : srcRuleSet.getSnpPositions()) {
				insertRuleSetSnp(destDB, snpPosition);
			}

			for (DiploidAmbiguity diploidAmbiguity : srcRuleSet.getDiploidAmbiguities()) {
				insertDiploidAmbiguity(destDB, diploidAmbiguity);

				for (DiploidAmbiguousPair diploidAmbiguousPair : diploidAmbiguity.getDiploidAmbiguousPairs()) {
					insertDiploidAmbiguityPair(destDB, diploidAmbiguousPair);
				}
			}

			System.out.println("commit all");
			destDB.commit();
		} catch (Exception e) {
			try {
				// log the failure and undo the partial transfer
				e.printStackTrace();
				destDB.rollback();
			} catch (Exception x) {
				System.err.println("Got an exception when rollback! ");
				System.err.println(x.getMessage());
			}
		}
	}

	/**
	 * Writes one pair row with the source ids unchanged. Like every insert* method here, it lets
	 * an SQLException propagate to transferRuleSet, which then rolls back.
	 */
	private static void insertDiploidAmbiguityPair(Connection connection, DiploidAmbiguousPair diploidAmbiguousPair)
			throws SQLException {
		PreparedStatement preparedStatement = null;

		String insertDiploidAmbiguityPair = "INSERT INTO genotype.diploid_ambiguous_pair (diploid_ambiguous_pair_id,diploid_ambiguity_id,name) values(?,?,?)";
		preparedStatement = connection.prepareStatement(insertDiploidAmbiguityPair);
		preparedStatement.setString(1, diploidAmbiguousPair.getId());
		preparedStatement.setString(2, diploidAmbiguousPair.getDiploidAmbiguityId());
		preparedStatement.setString(3, diploidAmbiguousPair.getName());
		preparedStatement.executeUpdate();

		closeResources(null, preparedStatement, null);
	}

	private static void insertDiploidAmbiguity(Connection connection, DiploidAmbiguity diploidAmbiguity)
			throws SQLException {
		PreparedStatement preparedStatement = null;

		String insertDiploidAmbiguity = "INSERT INTO genotype.diploid_ambiguity (diploid_ambiguity_id,rule_set_id) values(?,?)";
		preparedStatement = connection.prepareStatement(insertDiploidAmbiguity);
		preparedStatement.setString(1, diploidAmbiguity.getId());
		// rule_set_id comes from the loaded object. That is the source rule set id, which
		// insertRuleSet also reuses for the new rule_set row, so the reference still lines up in
		// the destination.
		preparedStatement.setString(2, diploidAmbiguity.getRuleSetId());
		preparedStatement.executeUpdate();

		closeResources(null, preparedStatement, null);
	}

	private static void insertRuleSetSnp(Connection connection, RuleSetSnpPosition snpPosition) throws SQLException {
		PreparedStatement preparedStatement = null;

		String insertRuleSetSnpPosition = "INSERT INTO genotype.rule_set_snp (rule_set_snp_id,rule_set_id,position,genotype) values(?,?,?,?)";

		preparedStatement = connection.prepareStatement(insertRuleSetSnpPosition);
		preparedStatement.setString(1, snpPosition.getId());
		preparedStatement.setString(2, snpPosition.getRuleSetId());
		// A NULL position in the source was read as 0 by getInt, so it is written here as 0.
		preparedStatement.setInt(3, snpPosition.getPosition());
		preparedStatement.setString(4, snpPosition.getGenotype());
		preparedStatement.executeUpdate();

		closeResources(null, preparedStatement, null);
	}

	private static void insertMatch(Connection connection, Match match) throws SQLException {
		PreparedStatement preparedStatement = null;

		String insertMatch = "INSERT INTO genotype.match (match_id,position,genotype,not_match,type_set_id,match_type,parent_match_id,deletion_count,date_edited) values(?,?,?,?,?,?,?,?,?)";

		preparedStatement = connection.prepareStatement(insertMatch);
		preparedStatement.setString(1, match.getId());
		preparedStatement.setInt(2, match.getPosition());
		// The genotype is held as a char array and is turned back into a String for the text
		// column.
		preparedStatement.setString(3, new String(match.getGenotype()));
		preparedStatement.setBoolean(4, match.isNotMatch());
		preparedStatement.setString(5, match.getTypeSetId());
		preparedStatement.setString(6, match.getMatchType());
		preparedStatement.setString(7, match.getParentMatchId());
		preparedStatement.setInt(8, match.getDeletionCount());
		// date_edited is rebuilt as a java.sql.Date from its millisecond value. A missing date is
		// written as SQL NULL, declared as TIMESTAMP.
		if (match.getDateEdited() != null) {
			preparedStatement.setDate(9, new Date(match.getDateEdited().getTime()));
		} else {
			preparedStatement.setNull(9, java.sql.Types.TIMESTAMP);
		}
		preparedStatement.executeUpdate();

		closeResources(null, preparedStatement, null);
	}

	/**
	 * Allele positions are bound to the _ale_seq columns and backbone positions to the _bb_seq
	 * columns. The parameter indexes follow this insert's column list, not the order in which
	 * getTypeSetExons reads the columns.
	 */
	private static void insertionExon(Connection connection, TypeSetExonVO exonVO) throws SQLException {
		PreparedStatement preparedStatement = null;

		String insertExon = "INSERT INTO genotype.type_set_exon (type_set_exon_id,type_set_id,start_position_ale_seq,stop_position_ale_seq,start_position_bb_seq,stop_position_bb_seq,align_param_gap_open,align_param_gap_extend,number) values(?,?,?,?,?,?,?,?,?)";

		preparedStatement = connection.prepareStatement(insertExon);
		preparedStatement.setString(1, exonVO.getId());
		preparedStatement.setString(2, exonVO.getTypeSetId());
		preparedStatement.setInt(3, exonVO.getStartPositionAllele());
		preparedStatement.setInt(4, exonVO.getStopPositionAllele());
		preparedStatement.setInt(5, exonVO.getStartPositionBackBone());
		preparedStatement.setInt(6, exonVO.getStopPositionBackBone());
		preparedStatement.setInt(7, exonVO.getAlignParamGapOpen());
		preparedStatement.setInt(8, exonVO.getAlignParamGapExtend());
		preparedStatement.setInt(9, exonVO.getNumber());
		preparedStatement.executeUpdate();

		closeResources(null, preparedStatement, null);
	}

	private static void insertTypeSet(Connection connection, TypeSet typeSet) throws SQLException {
		PreparedStatement preparedStatement = null;

		String insertTypeSet = "INSERT INTO genotype.type_set (type_set_id,rule_set_id,name,sequence,deprecated,disambiguous_name,locked,date_edited) values(?,?,?,?,?,?,?,?)";

		preparedStatement = connection.prepareStatement(insertTypeSet);
		preparedStatement.setString(1, typeSet.getId());
		preparedStatement.setString(2, typeSet.getRuleSetId());
		preparedStatement.setString(3, typeSet.getName());
		preparedStatement.setString(4, typeSet.getSequence());
		// deprecated and locked were read with getBoolean, so a NULL in the source arrives here as
		// false and is stored as false.
		preparedStatement.setBoolean(5, typeSet.isDeprecated());
		preparedStatement.setString(6, typeSet.getDisambigousName());
		preparedStatement.setBoolean(7, typeSet.isLocked());
		if (typeSet.getDateEdited() != null) {
			preparedStatement.setDate(8, new Date(typeSet.getDateEdited().getTime()));
		} else {
			preparedStatement.setNull(8, java.sql.Types.TIMESTAMP);
		}
		preparedStatement.executeUpdate();

		closeResources(null, preparedStatement, null);
	}

	/**
	 * Only this row takes the destination locus id. Its id and active flag come from the source
	 * row, and its version is the value set in transfer. status is the update count, 1 for a
	 * successful single-row insert.
	 */
	private static void insertRuleSet(RuleSet srcRuleSet, String destLocusId, Connection connection)
			throws SQLException {
		PreparedStatement preparedStatement = null;
		int status;

		String insertRuleSet = "INSERT INTO genotype.rule_set (rule_set_id,locus_id,version,active) values(?,?,?,?)";

		preparedStatement = connection.prepareStatement(insertRuleSet);
		preparedStatement.setString(1, srcRuleSet.getId());
		preparedStatement.setString(2, destLocusId);
		preparedStatement.setString(3, srcRuleSet.getVersion());
		preparedStatement.setBoolean(4, srcRuleSet.isActive());
		status = preparedStatement.executeUpdate();

		System.out.println("INSERT INTO genotype.rule_set : " + srcRuleSet.getId() + ", status=" + status);
		closeResources(null, preparedStatement, null);
	}

	/**
	 * Returns null when getRuleSet finds no row, finds more than one, or fails; otherwise it
	 * attaches the child lists. Each loader runs one query per parent: a rule set with 50 type
	 * sets and 10 ambiguities costs 1 + 1 + 100 + 1 + 1 + 10 = 114 queries. A failure in the type
	 * set, match or exon loaders is rethrown and aborts the transfer before any insert. A failure
	 * in the SNP or diploid loaders is only printed and leaves a shorter list.
	 */
	public static RuleSet getFullRuleSet(String version, String locusId, Connection connection, boolean isErrorNoExist) {
		RuleSet ruleSet = getRuleSet(version, locusId, connection, true);
		if (ruleSet == null) {
			return null;
		}
				
		ruleSet.setTypeSet(getTypeSets(ruleSet.getId(), connection));
		
		ruleSet.setSnpPositions(getRuleSetSnps(ruleSet.getId(), connection));
		
		ruleSet.setDiploidAmbiguities(getDiploidAmbiguities(ruleSet.getId(), connection));

		return ruleSet;
	}

	/**
	 * On an exception the message is printed and the rows collected so far are returned. A failed
	 * query therefore yields an empty or partial list, and transferRuleSet copies whatever it
	 * receives.
	 */
	private static List<DiploidAmbiguity> getDiploidAmbiguities(String ruleSetId, Connection connection) {
		List<DiploidAmbiguity> list = new ArrayList<DiploidAmbiguity>();

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		DiploidAmbiguity diploidAmbiguity = null;

		String selectDiploidAmbiguity = "select diploid_ambiguity_id, rule_set_id from genotype.diploid_ambiguity where rule_set_id = ?";

		try {
			preparedStatement = connection.prepareStatement(selectDiploidAmbiguity);
			preparedStatement.setString(1, ruleSetId);
			resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				diploidAmbiguity = new DiploidAmbiguity();
				diploidAmbiguity.setId(resultSet.getString(1));
				diploidAmbiguity.setRuleSetId(resultSet.getString(2));
				// Loads the pairs for each ambiguity while the outer result set is still open on
				// the same connection.
				diploidAmbiguity.setDiploidAmbiguousPairs(getDiploidAmbiguousPairs(diploidAmbiguity.getId(), connection));
				
				list.add(diploidAmbiguity);
			}

			closeResources(resultSet, preparedStatement, null);

		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}
		
		System.out.println("diploidAmbiguity count : " + list.size());

		return list;
	}

	private static List<DiploidAmbiguousPair> getDiploidAmbiguousPairs(String diploidAmbiguityId, Connection connection) {
		List<DiploidAmbiguousPair> list = new ArrayList<DiploidAmbiguousPair>();

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		DiploidAmbiguousPair diploidAmbiguousPair = null;

		// Pairs come back sorted by name, so they are also inserted in name order.
		String selectDiploidAmbiguousPair = "select diploid_ambiguous_pair_id, diploid_ambiguity_id, name from genotype.diploid_ambiguous_pair where diploid_ambiguity_id = ? order by name";

		try {
			preparedStatement = connection.prepareStatement(selectDiploidAmbiguousPair);
			preparedStatement.setString(1, diploidAmbiguityId);
			resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				diploidAmbiguousPair = new DiploidAmbiguousPair();
				diploidAmbiguousPair.setId(resultSet.getString(1));
				diploidAmbiguousPair.setDiploidAmbiguityId(resultSet.getString(2));
				diploidAmbiguousPair.setName(resultSet.getString(3));
				
				list.add(diploidAmbiguousPair);
			}

			closeResources(resultSet, preparedStatement, null);

		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}
		
		System.out.println("diploidAmbiguousPair count : " + list.size());

		return list;
	}

	/**
	 * Follows the same pattern as the diploid loaders. Errors are printed, not thrown, and the
	 * method returns the rows read before the failure.
	 */
	private static List<RuleSetSnpPosition> getRuleSetSnps(String id, Connection connection) {
		List<RuleSetSnpPosition> list = new ArrayList<RuleSetSnpPosition>();

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		RuleSetSnpPosition ruleSetSnpPosition = null;

		String selectRuleSetSnp = "select rule_set_snp_id, rule_set_id, position, genotype from genotype.rule_set_snp where rule_set_id = ?";

		try {
			preparedStatement = connection.prepareStatement(selectRuleSetSnp);
			preparedStatement.setString(1, id);
			resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				ruleSetSnpPosition = new RuleSetSnpPosition();
				ruleSetSnpPosition.setId(resultSet.getString(1));
				ruleSetSnpPosition.setRuleSetId(resultSet.getString(2));
				ruleSetSnpPosition.setPosition(resultSet.getInt(3));
				ruleSetSnpPosition.setGenotype(resultSet.getString(4));

				list.add(ruleSetSnpPosition);
			}

			closeResources(resultSet, preparedStatement, null);

		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}

		System.out.println("RuleSetSnpPosition count : " + list.size());

		return list;
	}

	/**
	 * Unlike the SNP and diploid loaders, a failure here is rethrown as a RuntimeException, so an
	 * incomplete type set list never reaches the insert step. The exception passes through
	 * getFullRuleSet and transfer to the catch in main.
	 */
	private static List<TypeSet> getTypeSets(String ruleSetId, Connection connection) {
		List<TypeSet> typeSets = new ArrayList<TypeSet>();		

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		TypeSet typeSet = null;
		
		String selectTypeSet = "select type_set_id, name, rule_set_id, sequence, deprecated, disambiguous_name, locked, date_edited from genotype.type_set where rule_set_id = ?";
		
		try {
			preparedStatement = connection.prepareStatement(selectTypeSet);
			preparedStatement.setString(1, ruleSetId);
			resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				typeSet = new TypeSet();
				typeSet.setId(resultSet.getString(1));
				typeSet.setName(resultSet.getString(2));
				typeSet.setRuleSetId(resultSet.getString(3));
				typeSet.setSequence(resultSet.getString(4));
				typeSet.setDeprecated(resultSet.getBoolean(5));
				typeSet.setDisambigousName(resultSet.getString(6));
				typeSet.setLocked(resultSet.getBoolean(7));
				// getDate returns null for a NULL column, and insertTypeSet turns that back into
				// SQL NULL.
				typeSet.setDateEdited(resultSet.getDate(8));
				
				// Matches and exons for each type set are queried while the outer type set result
				// set is still open on the same connection.
				typeSet.setMatches(getMatches(typeSet.getId(), connection));
				
				typeSet.setExons(getTypeSetExons(typeSet.getId(), connection));

				typeSets.add(typeSet);
			}

			closeResources(resultSet, preparedStatement, null);

		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
			throw new RuntimeException(e);
		}
		
		System.out.println("typeSets count : " + typeSets.size());

		return typeSets;
	}

	/**
	 * Rethrows failures like getTypeSets does, so one bad match row aborts the whole copy rather
	 * than dropping that type set's matches.
	 */
	private static List<Match> getMatches(String typeSetId, Connection connection) {
		List<Match> matches = new ArrayList<Match>();

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		Match match = null;

		String selectTypeSetExons = "select match_id, genotype, type_set_id, not_match, position, snp_id, match_type, parent_match_id, deletion_count, date_edited from genotype.match where type_set_id = ?";

		try {
			preparedStatement = connection.prepareStatement(selectTypeSetExons);
			preparedStatement.setString(1, typeSetId);
			resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				match = new Match();
				match.setId(resultSet.getString(1));
				// A NULL genotype column makes toCharArray throw. The catch then ends the loop
				// and rethrows, so no partial match list is returned.
				match.setGenotype(resultSet.getString(2).toCharArray());
				match.setTypeSetId(resultSet.getString(3));
				match.setNotMatch(resultSet.getBoolean(4));
				match.setPosition(resultSet.getInt(5));
				match.setSnpId(resultSet.getString(6));
				match.setMatchType(resultSet.getString(7));
				match.setParentMatchId(resultSet.getString(8));
				// Integer columns such as position and deletion_count are read with getInt, which
				// maps SQL NULL to 0.
				match.setDeletionCount(resultSet.getInt(9));
				match.setDateEdited(resultSet.getDate(10));

				matches.add(match);
			}

			closeResources(resultSet, preparedStatement, null);

		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
			throw new RuntimeException(e);
		}
		
		System.out.println("Matches count for " + typeSetId + " : " + matches.size());

		return matches;
	}

	private static List<TypeSetExonVO> getTypeSetExons(String typeSetId, Connection connection) {
		List<TypeSetExonVO> exons = new ArrayList <TypeSetExonVO>();
		
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		TypeSetExonVO exonVO = null;
		
		// The select lists the backbone positions before the allele positions, unlike the insert.
		// The getInt indexes below must match this select list.
		String selectTypeSetExons = "select type_set_exon_id, type_set_id, start_position_bb_seq, stop_position_bb_seq, align_param_gap_open, align_param_gap_extend, number, start_position_ale_seq, stop_position_ale_seq from genotype.type_set_exon where type_set_id = ?";
		
		try {
			preparedStatement = connection.prepareStatement(selectTypeSetExons);
			preparedStatement.setString(1, typeSetId);			
			resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				exonVO = new TypeSetExonVO();
				
				exonVO.setId(resultSet.getString(1));
				exonVO.setTypeSetId(resultSet.getString(2));
				exonVO.setStartPositionBackBone(resultSet.getInt(3));
				exonVO.setStopPositionBackBone(resultSet.getInt(4));
				exonVO.setAlignParamGapOpen(resultSet.getInt(5));
				exonVO.setAlignParamGapExtend(resultSet.getInt(6));
				exonVO.setNumber(resultSet.getInt(7));
				exonVO.setStartPositionAllele(resultSet.getInt(8));
				exonVO.setStopPositionAllele(resultSet.getInt(9));
								
				exons.add(exonVO);
			}
			
			closeResources(resultSet, preparedStatement, null);
			
		} catch(Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
			throw new RuntimeException(e);
		}
		
		System.out.println("exons count : " + exons.size());
		
		return exons;
	}

	/**
	 * Expects at most one rule set per locus and version. The first row is read, then a second
	 * next() checks for duplicates: with two rows for locus L and version 3.1, the first is built
	 * and then discarded, so the method returns null. isErrorNoExist only decides whether a
	 * missing row is reported; null is returned either way. On a query failure the message is
	 * printed and whatever was built so far is returned.
	 */
	private static RuleSet getRuleSet(String version, String locusId, Connection connection, boolean isErrorNoExist) {
		RuleSet ruleSet = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		String selectRuleSet = "select rule_set_id, version, active, locus_id from genotype.rule_set where locus_id = ? and version = ?";

		try {
			preparedStatement = connection.prepareStatement(selectRuleSet);
			preparedStatement.setString(1, locusId);
			preparedStatement.setString(2, version);
			resultSet = preparedStatement.executeQuery();

			if (resultSet.next()) {
				ruleSet = new RuleSet();
				ruleSet.setId(resultSet.getString(1));
				ruleSet.setVersion(resultSet.getString(2));
				ruleSet.setActive(resultSet.getBoolean(3));
				ruleSet.setLocusId(resultSet.getString(4));
			} else if (isErrorNoExist == true) {
				System.out.println("Error : no rule set record for locus_id " + locusId);
			}

			if (resultSet.next() == true) {
				System.out.println("Error : multiple rule set record for locus_id" + locusId);
				ruleSet = null;
			}

			closeResources(resultSet, preparedStatement, null);

		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}

		return ruleSet;
	}

	/**
	 * Looks up the id by locus name using the same rule as getRuleSet. No row, more than one row,
	 * or a query failure each yields null with a printed message.
	 */
	public static String getLocusId(String locus, Connection connection) {
		String locusId = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		String selectLocusId = "select locus_id from genotype.locus where name = ?";

		try {
			preparedStatement = connection.prepareStatement(selectLocusId);
			preparedStatement.setString(1, locus);
			resultSet = preparedStatement.executeQuery();

			if (resultSet.next()) {
				locusId = resultSet.getString(1);
			} else {
				System.out.println("Error : not locus record for " + locus);
			}

			if (resultSet.next() == true) {
				System.out.println("Error : multiple locus record for " + locus);
				locusId = null;
			}

			closeResources(resultSet, preparedStatement, null);

		} catch (Exception e) {
			System.err.println("Got an exception! ");
			System.err.println(e.getMessage());
		}
		return locusId;
	}

	/**
	 * Each non-null argument is closed in its own try, in the order result set, statement,
	 * connection, so a failure on one does not skip the rest. Failures are chained onto a local
	 * SQLException that is not thrown. The caller sees one printed line and never an exception.
	 */
	public static void closeResources(ResultSet resultSet, Statement statement, Connection connection) {

		SQLException sqlException = new SQLException();
		boolean isSQLExceptionEncountered = false;

		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				sqlException.setNextException(e);
				isSQLExceptionEncountered = true;
			}
		}

		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException sqle) {
				sqlException.setNextException(sqle);
				isSQLExceptionEncountered = true;
			}
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException sqle) {
				sqlException.setNextException(sqle);
				isSQLExceptionEncountered = true;
			}
		}
		if (isSQLExceptionEncountered) {
			System.out.println("error close resource");
		}
	}

}
