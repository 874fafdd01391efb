/*
 * Checks the stages that supply documents instead of reading a collection row by row ($documents,
 * $external, $collStats and $indexStats) by the SQL and bind values in the log. Each test builds
 * one TestDb, runs a valid command, then passes refused a wrong command with the error code it
 * expects. $documents and $external use aggregate: 1, and $external tests give an empty collection
 * name.
 */
package oracle.ml.agg;

import static oracle.ml.TestDb.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.ml.TestDb;
import org.junit.jupiter.api.Test;

class SourceTest {

  @Test
  void documentsStartThePipelineWithBoundValues() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    // The three literals of $documents are bound in document order as :1 to :3, and the $match
    // value 2 follows as :4. The built array is turned into rows with '$[*]' before the next block
    // Q2.
    String log = db.run("{aggregate: 1, pipeline: [{$documents: [{a: 1}, {a: 2, b: 'x'}]}, {$match: {a: 2}}]}");
    assertHas(log, "newArray(newObject(\"a\", $b1),newObject(\"a\", $b2,\"b\", $b3))",
        " as json(array)),\n    '$[*]' columns(data json path '$'))\n  ), \n\"Q2\"",
        ":1 = 1\n  :2 = 2\n  :3 = \"x\"\n  :4 = 2\n");
    // $documents must be an array. The next line puts it after another stage, which is refused
    // with a different code.
    db.refused("{aggregate: 1, pipeline: [{$documents: 5}]}", "MONGO-3081");
    db.refused("{aggregate: 'orders', pipeline: [{$match: {}}, {$documents: []}]}", "MONGO-4000");
  }

  @Test
  void externalWithDirectoryWritesTheLocationInline() throws Exception {
    TestDb db = new TestDb("23.4", "");
    // With a directory, the location is written inline as "DIR":'...', its single quote doubled to
    // give 'it''s.json', so no bind at all appears in the log.
    String log = db.run("{aggregate: 1, pipeline: [{$external: {directory: 'DIR', credential: 'CRED',"
        + " path: '$.items[*]', location: \"it's.json\"}}, {$skip: 1}]}");
    assertHas(log, "credential.name = \"CRED\"\n      com.oracle.bigdata.json.path = '$.items[*]'\n",
        "location(\"DIR\":'it''s.json')");
    assertFalse(log.contains(":1 ="), log);
  }

  @Test
  void externalWithoutDirectoryBindsTheLocation() throws Exception {
    TestDb db = new TestDb("23.4", "");
    String log = db.run("{aggregate: 1, pipeline: [{$external: {location: 'https://h/a.json'}}]}");
    // Without a directory, the location is a ? marker whose value is logged as :1.
    assertHas(log, "fileformat = jsondoc\n    )\n      location(?)",
        ":1 = 'https://h/a.json'\n");
    // A directory without a location is refused, and so is a directory containing a double quote.
    db.refused("{aggregate: 1, pipeline: [{$external: {directory: 'DIR'}}]}", "MONGO-3131");
    db.refused("{aggregate: 1, pipeline: [{$external: {location: 'a', directory: 'D\"x'}}]}", "MONGO-3129");
  }

  @Test
  void collStatsGathersTableStatisticsBeforeTheQuery() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    String log = db.run("{aggregate: 'orders', pipeline: [{$collStats: {storageStats: {scale: 1024},"
        + " analyzeTable: true, sample: 30}}, {$project: {ns: 1}}]}");
    int gather = log.indexOf("dbms_stats.gather_table_stats(");
    int query = log.indexOf("SQL> with\n  function applyScale");
    // gather > 0 and gather < query require the statistics call to be logged before the query text
    // that begins with the applyScale function.
    assertTrue(gather > 0 && gather < query, log);
    // The gather block binds owner, table and sample 30, while scale 1024 is written inline. The
    // query binds the qualified name 'scott.orders', then the collection and owner again.
    assertHas(log, "end;\n  :1 = 'scott'\n  :2 = 'orders'\n  :3 = 30\n",
        "'storageStats' value json(getStorageStatistics(?,?,?,1024))",
        "select \"DATA\" from \"Q2\"\n)\n  :1 = 'scott.orders'\n  :2 = 'orders'\n"
            + "  :3 = 'scott'\n  :4 = 'orders'\n");
  }

  @Test
  void collStatsWithoutOptionsOnlyNamesTheCollection() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    String log = db.run("{aggregate: 'orders', pipeline: [{$collStats: {}}]}");
    assertFalse(log.contains("gather_table_stats") || log.contains("'storageStats'"), log);
    assertHas(log, "'localTime' value SYSTIMESTAMP\n  } from dual\n)\nselect \"DATA\" from \"Q1\"\n)\n"
        + "  :1 = 'scott.orders'\n");
    // The other refusals cover an unknown collection, sample 5 given without analyzeTable, and a
    // scale of 0.
    db.refused("{aggregate: 'nope', pipeline: [{$collStats: {}}]}", "MONGO-3417");
    db.refused("{aggregate: 'orders', pipeline: [{$collStats: {sample: 5}}]}", "MONGO-3420");
    db.refused("{aggregate: 'orders', pipeline: [{$collStats: {storageStats: {scale: 0}}}]}", "MONGO-3416");
  }

  @Test
  void indexStatsUnnestsTheStatsOfTheBoundCollection() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    String log = db.run("{aggregate: 'orders', pipeline: [{$indexStats: {}}, {$match: {name: 'byDate'}}]}");
    // The log must begin with the getIndexStats function, so it is declared ahead of every query
    // block; the collection name is bound as :1 and the $match value as :2.
    assertTrue(log.startsWith("SQL> with\n  function getIndexStats(coll_name varchar2)"), log);
    assertHas(log, "json_table(json(getIndexStats(?\n  )), '$[*]' columns(data json path '$'))",
        "select \"DATA\" from \"Q2\"\n)\n  :1 = 'orders'\n  :2 = \"byDate\"\n");
    db.refused("{aggregate: 'orders', pipeline: [{$indexStats: {all: true}}]}", "MONGO-3145");
  }
}
