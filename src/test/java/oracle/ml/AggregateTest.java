package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AggregateTest {

  @Test
  void matchOnTwoFieldsBindsValuesInPlaceholderOrder() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    String log = db.run("{aggregate: 'orders', pipeline: [{$match: {status: 'A', qty: {$in: [1, 5]}}}, {$sort: {qty: -1}}]}");
    assertTrue(log.contains("@.\"status\" == $B0 && (@.\"qty\" == $B1 || @.\"qty\" == $B2)"), log);
    assertTrue(log.contains(":1 = \"A\"\n  :2 = 1\n  :3 = 5\n"), log);
    assertTrue(log.contains("order by json_value(\"DATA\", '$.\"qty\"' returning any ora_rawcompare) desc"), log);
  }

  @Test
  void keyLookupIsBoundAfterThePredicate() throws Exception {
    TestDb db = new TestDb("21.3", "orders");
    String log = db.run("{aggregate: 'orders', pipeline: [{$match: {_id: {$oid: '0123456789abcdef01234567'}, qty: 5}}]}");
    assertTrue(log.contains("passing ? as \"B0\") and \"ID\" in (?)"), log);
    assertTrue(log.contains(":1 = 5\n  :2 = '0123456789ABCDEF01234567'\n"), log);
  }

  @Test
  void explainInlinesTheValues() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    String sql = db.sql("{aggregate: 'orders', explain: true, pipeline: [{$match: {qty: 5}}]}");
    assertTrue(sql.contains("passing json(hextoraw('35')) as \"B0\""), sql);
  }

  @Test
  void wrongCommandsAreRefused() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    assertEquals("MONGO-3011: Missing argument aggregate.",
        assertThrows(MongoSodaException.class, () -> db.sql("{pipeline: []}")).getMessage());
    assertThrows(MongoSodaException.class, () -> db.sql("{aggregate: 'orders', pipeline: {}}"));
  }
}
