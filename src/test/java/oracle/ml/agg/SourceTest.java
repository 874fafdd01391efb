package oracle.ml.agg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.ml.MongoSodaException;
import oracle.ml.TestDb;
import org.junit.jupiter.api.Test;

class SourceTest {

  private static void refused(TestDb db, String command, String code) {
    String msg = assertThrows(MongoSodaException.class, () -> db.sql(command)).getMessage();
    assertTrue(msg.startsWith(code), msg);
  }

  @Test
  void documentsStartThePipelineWithBoundValues() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    String log = db.run("{aggregate: 1, pipeline: [{$documents: [{a: 1}, {a: 2, b: 'x'}]}, {$match: {a: 2}}]}");
    assertTrue(log.contains("newArray(newObject(\"a\", $b1),newObject(\"a\", $b2,\"b\", $b3))"), log);
    assertTrue(log.contains(" as json(array)),\n    '$[*]' columns(data json path '$'))\n  ), \n\"Q2\""), log);
    assertTrue(log.contains(":1 = 1\n  :2 = 2\n  :3 = \"x\"\n  :4 = 2\n"), log);
    refused(db, "{aggregate: 1, pipeline: [{$documents: 5}]}", "MONGO-3081");
    refused(db, "{aggregate: 'orders', pipeline: [{$match: {}}, {$documents: []}]}", "MONGO-4000");
  }

  @Test
  void externalWithDirectoryWritesTheLocationInline() throws Exception {
    TestDb db = new TestDb("23.4", "");
    String log = db.run("{aggregate: 1, pipeline: [{$external: {directory: 'DIR', credential: 'CRED',"
        + " path: '$.items[*]', location: \"it's.json\"}}, {$skip: 1}]}");
    assertTrue(log.contains("credential.name = \"CRED\"\n      com.oracle.bigdata.json.path = '$.items[*]'\n"), log);
    assertTrue(log.contains("location(\"DIR\":'it''s.json')"), log);
    assertFalse(log.contains(":1 ="), log);
  }

  @Test
  void externalWithoutDirectoryBindsTheLocation() throws Exception {
    TestDb db = new TestDb("23.4", "");
    String log = db.run("{aggregate: 1, pipeline: [{$external: {location: 'https://h/a.json'}}]}");
    assertTrue(log.contains("fileformat = jsondoc\n    )\n      location(?)"), log);
    assertTrue(log.contains(":1 = 'https://h/a.json'\n"), log);
    refused(db, "{aggregate: 1, pipeline: [{$external: {directory: 'DIR'}}]}", "MONGO-3131");
    refused(db, "{aggregate: 1, pipeline: [{$external: {location: 'a', directory: 'D\"x'}}]}", "MONGO-3129");
  }

  @Test
  void collStatsGathersTableStatisticsBeforeTheQuery() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    String log = db.run("{aggregate: 'orders', pipeline: [{$collStats: {storageStats: {scale: 1024},"
        + " analyzeTable: true, sample: 30}}, {$project: {ns: 1}}]}");
    int gather = log.indexOf("dbms_stats.gather_table_stats(");
    int query = log.indexOf("SQL> with\n  function applyScale");
    assertTrue(gather > 0 && gather < query, log);
    assertTrue(log.contains("end;\n  :1 = 'scott'\n  :2 = 'orders'\n  :3 = 30\n"), log);
    assertTrue(log.contains("'storageStats' value json(getStorageStatistics(?,?,?,1024))"), log);
    assertTrue(log.contains("select \"DATA\" from \"Q2\"\n)\n  :1 = 'scott.orders'\n  :2 = 'orders'\n"
        + "  :3 = 'scott'\n  :4 = 'orders'\n"), log);
  }

  @Test
  void collStatsWithoutOptionsOnlyNamesTheCollection() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    String log = db.run("{aggregate: 'orders', pipeline: [{$collStats: {}}]}");
    assertFalse(log.contains("gather_table_stats") || log.contains("'storageStats'"), log);
    assertTrue(log.contains("'localTime' value SYSTIMESTAMP\n  } from dual\n)\nselect \"DATA\" from \"Q1\"\n)\n"
        + "  :1 = 'scott.orders'\n"), log);
    refused(db, "{aggregate: 'nope', pipeline: [{$collStats: {}}]}", "MONGO-3417");
    refused(db, "{aggregate: 'orders', pipeline: [{$collStats: {sample: 5}}]}", "MONGO-3420");
    refused(db, "{aggregate: 'orders', pipeline: [{$collStats: {storageStats: {scale: 0}}}]}", "MONGO-3416");
  }

  @Test
  void indexStatsUnnestsTheStatsOfTheBoundCollection() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    String log = db.run("{aggregate: 'orders', pipeline: [{$indexStats: {}}, {$match: {name: 'byDate'}}]}");
    assertTrue(log.startsWith("SQL> with\n  function getIndexStats(coll_name varchar2)"), log);
    assertTrue(log.contains("json_table(json(getIndexStats(?\n  )), '$[*]' columns(data json path '$'))"), log);
    assertTrue(log.contains("select \"DATA\" from \"Q2\"\n)\n  :1 = 'orders'\n  :2 = \"byDate\"\n"), log);
    refused(db, "{aggregate: 'orders', pipeline: [{$indexStats: {all: true}}]}", "MONGO-3145");
  }
}
