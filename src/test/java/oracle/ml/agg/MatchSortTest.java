/*
 * Checks the SQL of $sort, $skip, $limit, $count and $match, including when an _id filter becomes
 * a key lookup, and the codes of refused specs. Runs default to release 23.4.
 */
package oracle.ml.agg;

import static oracle.ml.TestDb.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;

import oracle.ml.TestDb;
import org.junit.jupiter.api.Test;

class MatchSortTest {

  private static String run(String pipeline) throws Exception {
    return run("23.4", pipeline);
  }

  private static String run(String release, String pipeline) throws Exception {
    return new TestDb(release, "orders").run("{aggregate: 'orders', pipeline: [" + pipeline + "]}");
  }

  @Test
  void sortSkipLimitCountEachReadThePreviousQuery() throws Exception {
    // Each stage wraps the one before: the sort reads Q1, skip Q2, limit Q3 and count Q4. The
    // dotted sort path becomes one JSON path step per field.
    String log = run("{$sort: {'a.b': 1, c: -1}}, {$skip: 5}, {$limit: 10}, {$count: 'n'}");
    // The count query has having count(*) > 0, so an empty input yields no document instead of a
    // zero count.
    assertHas(log, "from \"Q1\" q\n  order by json_value(\"DATA\", '$.\"a\".\"b\"' returning any ora_rawcompare) asc,"
        + " json_value(\"DATA\", '$.\"c\"' returning any ora_rawcompare) desc",
        "from \"Q2\" q offset 5 rows", "from \"Q3\" q fetch first 10 rows only",
        "\"Q5\" (\"DATA\") as (select json { ? value count(*) } from \"Q4\" q having count(*) > 0)",
        "select \"DATA\" from \"Q5\"", "\n  :1 = 'n'\n");
  }

  @Test
  void onlyAnObjectIdOnTheCollectionBecomesAKeyLookup() throws Exception {
    String oid = "{$oid: '0123456789abcdef01234567'}";
    // Only $eq of an ObjectId on the collection itself uses the ID column, with the hex in upper
    // case; a number such as 5 stays a JSON predicate.
    assertHas(run("21.3", "{$match: {_id: {$eq: " + oid + "}}}"), "where \"ID\" in (?)", ":1 = '0123456789ABCDEF01234567'");
    String log = run("21.3", "{$match: {_id: 5}}");
    assertHas(log, "'$?(@.\"_id\" == $B0)'", ":1 = 5\n");
    // A later stage reads a query with no ID column.
    log = run("21.3", "{$match: {a: 1}}, {$match: {_id: " + oid + "}}");
    assertHas(log, "from \"Q2\" q\n  where json_exists(\"DATA\", '$?(@.\"_id\" == $B0)'");
    assertFalse(log.contains("\"ID\" in"), log);
  }

  @Test
  void wrongSpecsAreRefused() throws Exception {
    // Refused specs with their code prefixes; the last row only requires some MONGO code.
    String[][] cases = {
        {"{$skip: -1}", "MONGO-3092"},
        {"{$limit: 0}", "MONGO-3092"},
        {"{$count: 'a.b'}", "MONGO-3061"},
        {"{$count: '$n'}", "MONGO-3061"},
        {"{$sort: {}}", "MONGO-3092"},
        {"{$sort: {a: 2}}", "MONGO-3040"},
        {"{$match: 5}", "MONGO-3092"},
        {"{$match: {$id: 'A'}}", "MONGO-"}};
    // Refusals are thrown while building, so one database serves all cases.
    TestDb db = new TestDb("23.4", "orders");
    for (String[] c : cases) {
      db.refused("{aggregate: 'orders', pipeline: [" + c[0] + "]}", c[1]);
    }
  }
}
