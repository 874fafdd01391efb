/*
 * Runs whole aggregate commands through TestDb and checks the logged SQL and binds of a run, the
 * statement text built for explain, and the messages of refused commands.
 */
package oracle.ml;

import static oracle.ml.TestDb.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AggregateTest {

  @Test
  void matchOnTwoFieldsBindsValuesInPlaceholderOrder() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    String log = db.run("{aggregate: 'orders', pipeline: [{$match: {status: 'A', qty: {$in: [1, 5]}}}, {$sort: {qty: -1}}]}");
    // Placeholders follow the filter's order. Status takes $B0 and :1, and the two $in values take
    // $B1, $B2 and :2, :3, with $in written as an or of equalities.
    assertHas(log, "@.\"status\" == $B0 && (@.\"qty\" == $B1 || @.\"qty\" == $B2)",
        ":1 = \"A\"\n  :2 = 1\n  :3 = 5\n",
        "order by json_value(\"DATA\", '$.\"qty\"' returning any ora_rawcompare) desc");
  }

  @Test
  void keyLookupIsBoundAfterThePredicate() throws Exception {
    TestDb db = new TestDb("21.3", "orders");
    String log = db.run("{aggregate: 'orders', pipeline: [{$match: {_id: {$oid: '0123456789abcdef01234567'}, qty: 5}}]}");
    // On release 21.3 the ObjectId becomes a lookup on the ID column. Its bind comes second, after
    // the JSON predicate's value 5, and its hex is logged in upper case.
    assertHas(log, "passing ? as \"B0\") and \"ID\" in (?)",
        ":1 = 5\n  :2 = '0123456789ABCDEF01234567'\n");
  }

  @Test
  void explainInlinesTheValues() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    // explain: true makes TestDb.build pass false for binds, so the value is written into the SQL
    // text instead of being bound.
    String sql = db.sql("{aggregate: 'orders', explain: true, pipeline: [{$match: {qty: 5}}]}");
    assertHas(sql, "passing json(hextoraw('35')) as \"B0\"");
  }

  @Test
  void wrongCommandsAreRefused() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    // A command without the aggregate field fails with this exact message. For a pipeline given as
    // a document, only the refusal itself is checked.
    assertEquals("MONGO-3011: Missing argument aggregate.",
        db.error("{pipeline: []}"));
    db.error("{aggregate: 'orders', pipeline: {}}");
  }
}
