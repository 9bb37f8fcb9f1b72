/*
 * Loads genotyping rule-set data from tab-separated text files into a PostgreSQL database over
 * JDBC. main takes a rule set id and a directory, and parses DiploidAmbiguityResolving.txt into a
 * map from ambiguity name to primer names. For each pair it looks up the ambiguity id, scoped to
 * the rule set, and the primer id, then inserts a link row; all of this runs in one transaction
 * that is committed at the end. The other helpers follow the same parse-then-insert pattern for
 * type sets (sequence, exons, matches, disambiguous name), rule-set SNPs and diploid ambiguity
 * groups. Each insert takes a fresh key from IdentifierFactory and prepares, runs and closes its
 * own statement on the shared connection.
 */
package garriLio;

import guid.IdentifierFactory;

import torteLor.ImportExternalChromats;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import misc.FileManager;

public class generateRuleSet {
    public static void main(String[] args) throws Exception {
        // The first argument is the rule set id and the second is the directory holding the input
        // files. With fewer than two arguments this throws ArrayIndexOutOfBoundsException before
        // any database work.
        String ruleSetId = args[0];
        File ruleSetDir = new File(args[1]);
        
        String destDBurl = System.getProperty("gems.db.url", "jdbc:postgresql://db.example:5432/gemsprod");
        
        File dipAmbiguityPrimerFile =  new File(ruleSetDir, "DiploidAmbiguityResolving.txt");
        
        new LinkedHashMap<String, TypeSet>();
        // The primer file is parsed before the connection is opened, so parsing needs no database.
        Map<String, List<String>> diploidAmbPrimer = parseDiploidAmbPrimer(dipAmbiguityPrimerFile);
        
        Connection srcDB = null;
        try {

            // Loads the PostgreSQL driver class so DriverManager can resolve the jdbc:postgresql
            // URL.
            Class.forName("org.postgresql.Driver");
            srcDB = DriverManager.getConnection(destDBurl,"gems",
                    "<db-password>");

            // With auto-commit off, every link insert belongs to one transaction. Nothing is
            // persisted unless the commit below is reached.
            srcDB.setAutoCommit(false);
            
            insertDiploidAmbPrimers(diploidAmbPrimer, ruleSetId, srcDB);
            System.out.println("Done insert DiploidAmb ");
            
            srcDB.commit();
            
            ImportExternalChromats.closeResources(null, null, srcDB);
        } catch (Exception ex) {
            // Any failure, including the RuntimeException from insertDiploidAmbPrimerRecord, is
            // reported only by its message. main then returns normally without committing.
            System.err.println("Got an exception! ");
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Walks every ambiguity name and its primer names, inserting one link row per pair that
     * resolves on both sides. The map is a HashMap, so the processing order is not defined. An
     * unknown ambiguity name skips all of its primers, while an unknown primer skips only that
     * primer. For example, X→[p1,p2] where only p2 exists gives one row.
     */
    private static void insertDiploidAmbPrimers(Map<String, List<String>> diploidAmbPrimer, String ruleSetId,
            Connection srcDB) throws SQLException {
        for (String amb: diploidAmbPrimer.keySet()){
            System.out.println(amb);
            // The lookup is limited to this rule set, so the same pair name under another rule set
            // is not matched.
            String ambId = getAmbId(amb, ruleSetId, srcDB);
            if (ambId == null){
                System.out.println("no record amb " + amb );
                continue;
            }
            // A line holding only an ambiguity name yields an empty list here, and no rows are
            // inserted for it.
            for(String primer: diploidAmbPrimer.get(amb)){
                System.out.println("\t" + primer);
                String primerId =  getPrimerId(primer, srcDB);
                if (primerId == null){
                    System.out.println("no record primer " + primer );
                    continue;
                }
                insertDiploidAmbPrimerRecord(ambId, primerId, srcDB);
            }
            
        }
        
    }

    /**
     * Inserts one diploid_ambiguity_primer row linking an ambiguity group to a primer. Unlike the
     * other insert helpers, a failure here is rethrown as RuntimeException, which ends the whole
     * run in main's catch before the commit.
     */
    private static void insertDiploidAmbPrimerRecord(String ambId, String primerId, Connection srcDB) {
        IdentifierFactory.createUniqueIdentifier().getId();
        String sql = "insert into genotype.diploid_ambiguity_primer "
                +" (diploid_ambiguity_id, primer_id) values (?, ?)";

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = srcDB.prepareStatement(sql);

            preparedStatement.setString(1, ambId);
            preparedStatement.setString(2, primerId);
            preparedStatement.executeUpdate();

            ImportExternalChromats.closeResources(null, preparedStatement, null);

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Resolves a primer name to its primer_id, or returns null when no row matches. When several
     * rows share the name, it prints a warning and keeps whichever row the query returned first;
     * no ORDER BY fixes which one that is.
     */
    private static String getPrimerId(String primer, Connection srcDB) throws SQLException {
        String selectSql = "select primer_id from pcr.primer where name =?";

        PreparedStatement preparedStatement = srcDB.prepareStatement(selectSql);
        preparedStatement.setString(1, primer);

        ResultSet resultSet = preparedStatement.executeQuery();

        String id = null;
        if (resultSet.next()){
            id =  resultSet.getString(1);
            if (resultSet.next()){
                System.out.println("duplicate primer name " + primer);
            }
            
        } 
        ImportExternalChromats.closeResources(null, preparedStatement, null);
        if (id == null){
            System.out.println("no primer name " + primer);
        } 
        
        return id;
    }

    /**
     * Resolves an ambiguous pair name to the id of the diploid_ambiguity group that contains it.
     * The join through diploid_ambiguity restricts the search to groups of the given rule set.
     * Duplicates and misses are handled as in getPrimerId: the first id is kept, or null is
     * returned.
     */
    private static String getAmbId(String amb, String rulesetid, Connection srcDB) throws SQLException {
        String selectSql = "select dap.diploid_ambiguity_id from genotype.diploid_ambiguous_pair dap " +
            "join genotype.diploid_ambiguity da on dap.diploid_ambiguity_id=da.diploid_ambiguity_id where dap.name = ? and rule_set_id=?";

        PreparedStatement preparedStatement = srcDB.prepareStatement(selectSql);
        preparedStatement.setString(1, amb);
        preparedStatement.setString(2, rulesetid);

        ResultSet resultSet = preparedStatement.executeQuery();

        String id = null;
        if (resultSet.next()){
            id =  resultSet.getString(1);
            if (resultSet.next()){
                System.out.println("duplicate amb name " + amb);
            }
            
        }  
        ImportExternalChromats.closeResources(null, preparedStatement, null);
        if (id == null){
            System.out.println("no amb name " + amb);
        }
        return id;
    }

    /**
     * Each inner list becomes one diploid_ambiguity row, and each of its strings becomes a
     * diploid_ambiguous_pair row under that new id. For example, a parsed line "a\tb" gives one
     * group with two pair rows.
     */
    private static void insertDiploidAmb(List<List<String>> diploidAmb, String ruleSetId, Connection srcDB) {
        for (List<String> diList: diploidAmb){
            String daId = insertDiploidAmbiguity(ruleSetId, srcDB);
            for (String pair: diList){
                insertDiploidAmbPair(pair, daId, srcDB);
            }
        }
        
    }

    private static void insertDiploidAmbPair(String pair, String daId, Connection srcDB) {
        // Each pair row gets its own key, and the group id comes from the caller so the pairs
        // share a group.
        String dapId = IdentifierFactory.createUniqueIdentifier().getId();
        String sql = "insert into genotype.diploid_ambiguous_pair "
                + " (diploid_ambiguous_pair_id, diploid_ambiguity_id, name) values (?, ?, ?)";

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = srcDB.prepareStatement(sql);

            preparedStatement.setString(1, dapId);
            preparedStatement.setString(2, daId);
            preparedStatement.setString(3, pair.trim());
            preparedStatement.executeUpdate();

            ImportExternalChromats.closeResources(null, preparedStatement, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }

    /**
     * Creates one diploid_ambiguity row for the rule set and returns its generated id for use as
     * the pairs' foreign key. Failures are only printed, so the id is returned whether or not the
     * insert succeeded.
     */
    private static String insertDiploidAmbiguity(String ruleSetId, Connection srcDB) {
        String daId = IdentifierFactory.createUniqueIdentifier().getId();
        String sql = "insert into genotype.diploid_ambiguity "
                + " (diploid_ambiguity_id, rule_set_id) values (?, ?)";

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = srcDB.prepareStatement(sql);

            preparedStatement.setString(1, daId);
            preparedStatement.setString(2, ruleSetId);
            preparedStatement.executeUpdate();

            ImportExternalChromats.closeResources(null, preparedStatement, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return daId;
    }

    private static void insertRuleSetSnps(List<Match> ruleSetSnps, String ruleSetId, Connection srcDB) {
        for (Match match: ruleSetSnps){
            insertRuleSetSnp(match, ruleSetId, srcDB);
        }
        
    }

    /**
     * Stores one rule-set SNP with its position and only the first character of its genotype; for
     * example, "AG" is stored as "A". An empty genotype makes substring throw, which is caught and
     * printed like any other failure.
     */
    private static void insertRuleSetSnp(Match match, String ruleSetId, Connection srcDB) {
        String ruleSetSnpId = IdentifierFactory.createUniqueIdentifier().getId();
        String sql = "insert into genotype.rule_set_snp "
                +" (rule_set_snp_id, rule_set_id, position, genotype) values (?, ?, ?, ?)";

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = srcDB.prepareStatement(sql);

            preparedStatement.setString(1, ruleSetSnpId);
            preparedStatement.setString(2, ruleSetId);
            preparedStatement.setInt(3, match.getPosition());
            preparedStatement.setString(4, match.getGenotype().substring(0, 1));
            preparedStatement.executeUpdate();

            ImportExternalChromats.closeResources(null, preparedStatement, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }

    /**
     * Each type set row is inserted first because its generated id is the foreign key for that
     * set's exons and matches.
     */
    private static void insertTypeSets(Map<String, TypeSet> typeSets, String ruleSetId, Connection srcDB) {
        String typeSetId = null;
        for (TypeSet typeSet: typeSets.values()){
            typeSetId = insertTypeSet(typeSet, ruleSetId, srcDB);
            insertExons(typeSet.getExons(), typeSetId, srcDB);
            insertMatches(typeSet.getMatches(), typeSetId, srcDB);
        }
    }

    private static void insertMatches(List<Match> matches, String typeSetId, Connection srcDB) {
        // matches stays null for a type set that had no line in the match file, so this guard lets
        // such sets through with no match rows.
        if (matches ==null) return;
        for (Match match: matches){
            insertMatch(match, typeSetId, srcDB);
        }
        
    }

    private static void insertMatch(Match match, String typeSetId, Connection srcDB) {
        String matchId = IdentifierFactory.createUniqueIdentifier().getId();
        String sql = "insert into genotype.match "
                +" (match_id, genotype, type_set_id, not_match, position, match_type, deletion_count) values (?, ?, ?, ?, ?, ?, ?)";

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = srcDB.prepareStatement(sql);

            preparedStatement.setString(1, matchId);
            preparedStatement.setString(2, match.getGenotype());
            preparedStatement.setString(3, typeSetId);
            // Every match loaded here is stored as a positive match (not_match false), and the
            // deletion count comes from the match file's fifth field.
            preparedStatement.setBoolean(4, false);
            preparedStatement.setInt(5, match.getPosition());
            preparedStatement.setString(6, match.getMatchType());
            preparedStatement.setInt(7, match.getDeletionCount());
            preparedStatement.executeUpdate();

            ImportExternalChromats.closeResources(null, preparedStatement, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }

    private static void insertExons(List<Exon> exons, String typeSetId, Connection srcDB) {
        for (Exon exon: exons){
            insertExon(exon, typeSetId, srcDB);
        }
        
    }

    /**
     * Stores an exon's backbone and allele coordinates together with its number under the given
     * type set.
     */
    private static void insertExon(Exon exon, String typeSetId, Connection srcDB) {
        String exonId = IdentifierFactory.createUniqueIdentifier().getId();
        String sql = "insert into genotype.type_set_exon "
                + " (type_set_exon_id, start_position_bb_seq, stop_position_bb_seq, align_param_gap_open, " +
                        "align_param_gap_extend, type_set_id, number, start_position_ale_seq, stop_position_ale_seq) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = srcDB.prepareStatement(sql);

            preparedStatement.setString(1, exonId);
            preparedStatement.setInt(2, exon.getBackboneStart());
            preparedStatement.setInt(3, exon.getBackboneEnd());
            // Every exon gets the same alignment parameters: a gap open of 4 and a gap extend of
            // 3.
            preparedStatement.setInt(4, 4);
            preparedStatement.setInt(5, 3);
            preparedStatement.setString(6, typeSetId);
            preparedStatement.setInt(7, exon.getNumber());
            preparedStatement.setInt(8, exon.getAlleleStart());
            preparedStatement.setInt(9, exon.getAlleleEnd());

            preparedStatement.executeUpdate();

            ImportExternalChromats.closeResources(null, preparedStatement, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts one type_set row with deprecated and locked both false, and returns the generated id
     * even when the insert fails, since failures are only printed.
     */
    private static String insertTypeSet(TypeSet typeSet, String ruleSetId, Connection srcDB) {
        String typeSetId = IdentifierFactory.createUniqueIdentifier().getId();
        String sql = "insert into genotype.type_set "
                + " (type_set_id, name, rule_set_id, sequence, deprecated, disambiguous_name, locked)" +
                        " values (?, ?, ?, ?, ?, ?, ?)";

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = srcDB.prepareStatement(sql);
            
            System.out.println("typeSetId= " + typeSetId);            
            preparedStatement.setString(1, typeSetId);
            System.out.println("typeSetName= " + typeSet.getName());   
            preparedStatement.setString(2, typeSet.getName());
            System.out.println("ruleSetId= " + ruleSetId);
            preparedStatement.setString(3, ruleSetId);
            System.out.println("getSequence= " + typeSet.getSequence());
            preparedStatement.setString(4, typeSet.getSequence());
            preparedStatement.setBoolean(5, false);
            // A type set with no disambiguous name is stored as SQL NULL. The explicit VARCHAR
            // type goes with setNull.
            if (typeSet.getDisambiguousName() == null){
                preparedStatement.setNull(6, java.sql.Types.VARCHAR);
            } else {
                preparedStatement.setString(6, typeSet.getDisambiguousName());
                System.out.println("getDisambiguousName= " + typeSet.getDisambiguousName());
            }
            preparedStatement.setBoolean(7, false);
            preparedStatement.executeUpdate();

            ImportExternalChromats.closeResources(null, preparedStatement, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return typeSetId;
    }

    /**
     * Each non-blank line is "ambiguity name, tab, primer names…", with every field trimmed, so
     * "X\tp1\tp2" maps X to [p1, p2]. A repeated ambiguity name replaces the earlier list, because
     * put stores a new empty list before the primers are added. Trimming also strips a trailing
     * carriage return left by splitting on "\n".
     */
    private static Map<String, List<String>> parseDiploidAmbPrimer(File dipAmbiguityPrimerFile) {
        Map<String, List<String>> diploidAmbPrimer = new HashMap<String, List<String>>();
        String lines[] = FileManager.readTextFile(dipAmbiguityPrimerFile).split("\n");
        for (String line: lines){
            if (line.trim().length() == 0) continue;
            String[] items = line.trim().split("\t");
            String amb = items[0].trim();
            diploidAmbPrimer.put(amb, new ArrayList<String>());
            for (int j=1; j< items.length; j++){
                diploidAmbPrimer.get(amb).add(items[j].trim());
            }
        }
        return diploidAmbPrimer;
    }

    /**
     * Each non-blank line becomes one group holding all of its trimmed tab-separated fields,
     * including the first. Groups keep file order, and they are echoed numbered from 1 for
     * checking.
     */
    private static List<List<String>> parseDiploidAmb(File dipAmbiguityFile) {
        List<List<String>> diploidAmb = new ArrayList<List<String>>();
        String lines[] = FileManager.readTextFile(dipAmbiguityFile).split("\n");
        for (String line: lines){
            if (line.trim().length() == 0) continue;
          List<String> amb = new ArrayList<String>();
          String[] items = line.trim().split("\t");
          for (String pair: items){
              amb.add(pair.trim());
          }
          diploidAmb.add(amb);
        }
        
        int i=1;
        for(List<String> pairs: diploidAmb){
            System.out.print("amb pair " + i +"\t");
            for (String pair: pairs){
                System.out.print(pair + "\t");
            }
            System.out.print("\n");
            i++;
        }
        
        return diploidAmb;
    }

    /**
     * Each non-blank line holds a position in field 0 and a genotype in field 1. These build a
     * Match with no match type and a deletion count of 0, in file order.
     */
    private static List<Match> parseRuleSetSnp(File ruleSetSnpFile) {
        List<Match> ruleSetSnps = new ArrayList<Match>();
        Match match = null;
        String lines[] = FileManager.readTextFile(ruleSetSnpFile).split("\n");
        for (String line: lines){
            if (line.trim().length() == 0) continue;
            String[] items = line.trim().split("\t");
            match = new Match(items[1].trim(), Integer.valueOf(items[0]), null, 0);
            ruleSetSnps.add(match);
        }
        
        for (Match match2: ruleSetSnps){
            System.out.println(match2.getPosition() +" - " + match2.getGenotype());
        }
        return ruleSetSnps;
    }

    /**
     * Reads match lines of the form name, position, genotype, match type, deletion count. Each
     * name must already be a key in typeSets, as added by populateSequence; otherwise get returns
     * null and the call throws NullPointerException.
     */
    private static void populateMatch(Map<String, TypeSet> typeSets, File matchFile) {
        String lines[] = FileManager.readTextFile(matchFile).split("\n");
        Match match = null;
        String name = null;
        for (String line: lines){
            if (line.trim().length() == 0) continue;
            String[] items = line.trim().split("\t");
            name = items[0].trim();
            match = new Match(items[2].trim(), Integer.valueOf(items[1]), items[3].trim(), Integer.valueOf(items[4]));
            // The list is created lazily, so a type set with no match lines keeps null matches.
            // insertMatches and the printout below both check for that.
            if (typeSets.get(name).getMatches() == null){
                typeSets.get(name).setMatches(new ArrayList<Match>());
            }
            typeSets.get(name).getMatches().add(match);
        }

        for (String nameTemp: typeSets.keySet()){
            System.out.println(typeSets.get(nameTemp).getName() + " match ");
            if (typeSets.get(nameTemp).getMatches()==null) {
                System.out.println(" no match ");
                continue;
            }
            for (Match e: typeSets.get(nameTemp).getMatches()){
                System.out.println(e.getPosition() + " " + e.getGenotype() +
                        " " + e.getMatchType() + " " + e.getDeletionCount());
            }
        }
        
    }

    /**
     * Reads exon lines whose field 0 is the type set name and whose field 1 is the exon number.
     * Fields 4, 5, 2 and 3, in that order, go to the Exon constructor. As in populateMatch, each
     * name must already be a key in typeSets.
     */
    private static void populateExon(Map<String, TypeSet> typeSets, File exonFile) {
        String lines[] = FileManager.readTextFile(exonFile).split("\n");
        Exon exon = null;
        String name = null;
        for (String line: lines){
            if (line.trim().length() == 0) continue;
            String[] items = line.trim().split("\t");
            name = items[0].trim();
            exon = new Exon(Integer.valueOf(items[4]), Integer.valueOf(items[5]), Integer.valueOf(items[2]), Integer.valueOf(items[3]));
            exon.setNumber(Integer.valueOf(items[1]));
            if (typeSets.get(name).getExons() == null){
                typeSets.get(name).setExons(new ArrayList<Exon>());
            }
            typeSets.get(name).getExons().add(exon);
        }
        
        for (String nameTemp: typeSets.keySet()){
            System.out.println(typeSets.get(nameTemp).getName() + " exon ");
            // There is no null check here, so every type set needs at least one exon line before
            // this printout runs.
            for (Exon e: typeSets.get(nameTemp).getExons()){
                System.out.println(e.getNumber() + " " + e.getAlleleStart() +  " " + e.getAlleleEnd() + " " + e.getBackboneStart() + " " + e.getBackboneEnd());
            }
        }
        
    }

    /**
     * Inverts the file from group name to members into a lookup from member to group name; a
     * member listed on several lines keeps the last group. For example, "G1\tA\tB" gives A→G1 and
     * B→G1. Each type set whose name appears as a member then takes that group as its disambiguous
     * name, and the rest keep null.
     */
    private static void populateDisambName(Map<String, TypeSet> typeSets, File hapAmbiguityFile) {
     // <disambiguous name>\t<1st member>...<last member>
        String lines[] = FileManager.readTextFile(hapAmbiguityFile).split("\n");
        Map<String, String> hapAmb = new HashMap<String, String>();
        String ambName = null;
        for (String line: lines){
            if (line.trim().length() == 0) continue;
            String[] items = line.trim().split("\t");
            ambName = items[0].trim();
            for (int i=1; i< items.length; i++){
                // Empty fields, such as those from doubled tabs, are skipped so that an empty
                // string never becomes a member key.
                if (items[i].trim().length()==0) continue;
                hapAmb.put(items[i].trim(), ambName.trim());
            }
        }
        
        for (String type: hapAmb.keySet()){
            System.out.println(type + " " + hapAmb.get(type));
        }
        
        for (String name: typeSets.keySet()){
            if (hapAmb.containsKey(typeSets.get(name).getName())){
                typeSets.get(name).setDisambiguousName(hapAmb.get(typeSets.get(name).getName()));
                System.out.println("set ambname " + typeSets.get(name).getName() +
                        " -> " + typeSets.get(name).getDisambiguousName());
 
            }
        }
    }

    /**
     * Creates the TypeSet entries, keyed by name, that populateExon, populateMatch and
     * populateDisambName look up, so it must run before them. Every line must hold a name and a
     * sequence separated by a tab; a blank line inside the file makes items[1] throw. A trailing
     * newline is harmless, because split drops trailing empty strings. A repeated name replaces
     * the earlier type set.
     */
    private static void populateSequence(Map<String, TypeSet> typeSets, File sequenceFile) {
        String lines[] = FileManager.readTextFile(sequenceFile).split("\n");
        TypeSet typeSet = null;
        for (String line: lines){
            typeSet = new TypeSet();
            String[] items = line.split("\t");
            typeSet.setName(items[0].trim());
            typeSet.setSequence(items[1].trim());
            typeSets.put(typeSet.getName(), typeSet);
        }
        System.out.println("populateSequence " + typeSets.size());
    }

}
