/*
 * Checks $out and $merge: the SQL they build, what the catalog holds after a run, and refusals.
 * $out inserts the results into a temporary table whose name is read back from the log, so the
 * tests can check afterwards that the table is gone.
 */
package oracle.ml.agg;

import static oracle.ml.TestDb.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ml.MongoSodaException;
import oracle.ml.TestDb;
import oracle.ml.db.Catalog;
import org.junit.jupiter.api.Test;

class OutputTest {

  /**
   * A $match and then $out to res, used by the tests that follow the temporary table.
   */
  private static final String OUT = "{aggregate: 'orders', pipeline: [{$match: {a: 1}}, {$out: 'res'}]}";

  private static String temporary(String log) {
    // The first insert into a table named TMP_ followed by upper-case hex digits names the
    // temporary table.
    Matcher m = Pattern.compile("insert into \"(TMP_[0-9A-F]+)\"").matcher(log);
    assertTrue(m.find(), log);
    return m.group(1);
  }

  @Test
  void outReplacesTheTargetWithTheTemporaryTable() throws Exception {
    TestDb db = new TestDb("23.4", "orders,res");
    String log = db.run(OUT);
    String tmp = temporary(log);
    // The insert is the first statement logged, and its query reads Q2, the $match, whose value
    // binds as :1.
    assertTrue(log.startsWith("SQL> insert into \"" + tmp + "\"\nwith \n"), log);
    assertHas(log, "select \n  \"DATA\"\nfrom \"Q2\"\n  :1 = 1\n");
    Catalog catalog = db.catalog();
    // After the run the temporary table is gone and res is a native collection.
    assertNull(catalog.get(tmp));
    assertTrue(catalog.get("res").isNative());
  }

  @Test
  void outBefore234ListsTheColumnsAndGeneratesIds() throws Exception {
    TestDb db = new TestDb("23.2", "orders");
    // On 23.2 the insert lists five columns and sets _id to a generated value where a document
    // lacks one, then copies _id into ID.
    String log = db.run(OUT);
    String tmp = temporary(log);
    assertHas(log, "\" (\"ID\", \"JSON_DOCUMENT\", \"CREATED_ON\", \"LAST_MODIFIED\", \"VERSION\")\n",
        "set '$._id' = \n    json_scalar(",
        " as id) ignore on existing\n  type(strict))\n  from \"Q2\" q\n)\nselect \n"
            + "  json_value(\"DATA\", '$._id'),\n  \"DATA\",\n  sys_extract_utc(SYSTIMESTAMP),\n"
            + "  sys_extract_utc(SYSTIMESTAMP),\n  sys_guid()\nfrom \"Q3\"");
    Catalog catalog = db.catalog();
    assertNull(catalog.get(tmp));
    // Neither the temporary table nor one with an extra underscore remains, and res keeps
    // documents in JSON_DOCUMENT.
    assertNull(catalog.get(tmp + "_"));
    assertEquals("JSON_DOCUMENT", catalog.get("res").contentColumn());

    // On 23.3 the column list drops ID and no _id value is extracted.
    String sql = new TestDb("23.3", "orders").sql(OUT);
    assertHas(sql, "\" (\"JSON_DOCUMENT\", \"CREATED_ON\", \"LAST_MODIFIED\", \"VERSION\")\n",
        "select \n  \"DATA\",\n  sys_extract_utc(SYSTIMESTAMP),");
  }

  @Test
  void outErrorDropsTheTemporaryTable() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    // A target name holding a double quote still builds. The refusal comes when it runs, and the
    // temporary table is dropped all the same.
    MongoStageSQL statement = db.build("{aggregate: 'orders', pipeline: [{$out: 'a\"b'}]}");
    String tmp = temporary(statement.getSql());
    String msg = assertThrows(MongoSodaException.class, () -> statement.run(db.handler)).getMessage();
    assertTrue(msg.startsWith("MONGO-4003"), msg);
    assertNull(db.catalog().get(tmp));
  }

  @Test
  void outputIsRefusedInATransactionOrForAnotherDatabase() throws Exception {
    TestDb db = new TestDb("23.4", "orders,res");
    // Output stages are refused when autocommit is off or another database is named. $out with db
    // but no coll, an unknown whenMatched value, and $merge on 21.3 each have their own code.
    db.refused("{aggregate: 'orders', autocommit: false, pipeline: [{$out: 'res'}]}", "MONGO-4005: $out");
    db.refused("{aggregate: 'orders', pipeline: [{$out: {db: 'other', coll: 'res'}}]}", "MONGO-4004: $out");
    db.refused("{aggregate: 'orders', pipeline: [{$out: {db: 'scott'}}]}", "MONGO-4006");
    db.refused("{aggregate: 'orders', autocommit: false, pipeline: [{$merge: 'res'}]}", "MONGO-4005: $merge");
    db.refused("{aggregate: 'orders', pipeline: [{$merge: {into: {db: 'x', coll: 'res'}}}]}", "MONGO-4004: $merge");
    db.refused("{aggregate: 'orders', pipeline: [{$merge: {into: 'res', whenMatched: 'upsert'}}]}", "MONGO-3140");
    new TestDb("21.3", "orders,res").refused("{aggregate: 'orders', pipeline: [{$merge: 'res'}]}", "MONGO-3142");
  }

  @Test
  void mergeWritesTheBranchesOfEachMode() throws Exception {
    TestDb db = new TestDb("23.4", "orders,res");
    String matched = "when matched then\n  update\n    set \n    target.\"DATA\" = ";
    String notMatched = "when not matched then\n  insert (\n    target.\"DATA\"\n  )\n  values (\n    ";
    // The fail modes use a check whose condition never holds, so the transform raises the given
    // error text.
    String failMatched = "check '\"1\" in (\"2\")' else 'Error: Found an existing document')";
    String failNotMatched = "check '\"1\" in (\"2\")' else 'Error: Could not find a document in target collection')";
    // Each row gives whenMatched, whenNotMatched, the expected matched clause and the expected
    // not-matched clause, where null means that clause must be absent.
    String[][] modes = {
      {"merge", "insert", matched + "json_transform(target.\"DATA\", merge '$' = path '$b0' passing source.\"DATA\" as \"b0\")",
        notMatched + "source.\"DATA\"\n  )"},
      {"replace", "discard", matched + "source.\"DATA\"\n", null},
      {"keepExisting", "fail", null, notMatched + "json_transform(json('{}'), " + failNotMatched},
      {"fail", "insert", matched + "json_transform(json('{}'), " + failMatched, notMatched + "source.\"DATA\""},
    };
    for (String[] m : modes) {
      String sql = db.sql("{aggregate: 'orders', pipeline: [{$merge: {into: 'res', whenMatched: '" + m[0]
          + "', whenNotMatched: '" + m[1] + "'}}]}");
      assertTrue(sql.startsWith("merge into \"res\" target using (\nwith \n"), sql);
      // Source and target match by turning the source _id into raw bytes and comparing them with
      // RESID.
      assertHas(sql, "from \"Q1\") source\non (target.\"RESID\" = HEXTORAW((json_value(source.\"DATA\", "
          + "'$._id' returning any ora_rawcompare))))\n");
      assertTrue(m[2] == null ? !sql.contains("when matched") : sql.contains(m[2]), m[0] + "\n" + sql);
      assertTrue(m[3] == null ? !sql.contains("when not matched") : sql.contains(m[3]), m[1] + "\n" + sql);
    }
  }

  @Test
  void mergeCreatesAMissingTarget() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    // Merging into a missing collection creates it and merges straight in, with no insert into a
    // temporary table.
    String log = db.run("{aggregate: 'orders', pipeline: [{$match: {a: 1}}, {$merge: {into: 'fresh'}}]}");
    assertTrue(log.startsWith("SQL> merge into \"fresh\" target using (\n"), log);
    assertHas(log, "from \"Q2\") source\n", "  :1 = 1\n");
    assertNotNull(db.catalog().get("fresh"));
    assertFalse(log.contains("insert into"), log);
  }
}
