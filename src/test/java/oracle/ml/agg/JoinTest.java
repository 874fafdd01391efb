/*
 * Checks the SQL of stages that combine queries: $lookup with and without a sub-pipeline,
 * $unionWith, $facet, $sample and $sql. Assertions match fragments of the logged statement, which
 * names each stage's query Q1, Q2 and so on, and the bind lines that follow it.
 */
package oracle.ml.agg;

import static oracle.ml.TestDb.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.ml.TestDb;
import org.junit.jupiter.api.Test;

class JoinTest {

  /**
   * Common start of the $lookup commands here; callers append the rest of the spec and close the
   * brackets.
   */
  private static final String LOOKUP = "{aggregate: 'orders', pipeline: [{$lookup: {from: 'items', ";
  /**
   * Expected join condition: a foreign document matches when its sku equals the local item value
   * passed in as $x.
   */
  private static final String JOIN = "json_exists(f.\"DATA\", '$?(@.\"sku\" == $x)' passing\n"
      + "          json_query(q.\"DATA\", '$.\"item\"' error on error disallow array)";

  @Test
  void lookupJoinsForeignFieldToLocalField() throws Exception {
    // The foreign collection gets its own query Q2, and each input document gets inv set to the
    // JSON array of matching foreign documents.
    String log = new TestDb("23.4", "orders,items").run(LOOKUP
        + "localField: 'item', foreignField: 'sku', as: 'inv'}}, {$limit: 3}]}");
    assertHas(log, "\"Q2\" (\"ID\", \"DATA\") as (select \"RESID\", \"DATA\" from \"items\")",
        "assign '$.\"inv\"' = json [\n      select f.\"DATA\"\n      from \"Q2\" f",
        JOIN,
        "),q.\"DATA\"\n  from \"Q1\" q\n");
  }

  @Test
  void lookupPipelineRunsOnTheForeignSideBeforeTheJoin() throws Exception {
    // The sub-pipeline runs on items before the join, so its $match value binds as :1, ahead of
    // the outer $match value :2.
    String log = new TestDb("23.4", "orders,items").run(LOOKUP + "localField: 'item', foreignField: 'sku', as: 'inv', "
        + "pipeline: [{$match: {qty: 5}}, {$sort: {qty: 1}}, {$project: {sku: 1}}]}}, {$match: {n: 'a'}}]}");
    // The join reads Q5, the sub-pipeline's last query, and the inclusion projection keeps sku,
    // the join field.
    assertHas(log, "from \"Q2\" q\n  where json_exists(\"DATA\", '$?(@.\"qty\" == $B0)'",
        "keep \n      '$.\"sku\"',",
        "from \"Q5\" f",
        JOIN,
        ":1 = 5\n  :2 = \"a\"\n");
  }

  @Test
  void lookupPipelineWithoutJoinFieldsAttachesEveryForeignDocument() throws Exception {
    // Without localField and foreignField the subquery has no condition, so every foreign document
    // left by the sub-pipeline lands in inv, and no SOURCE column is referenced.
    String log = new TestDb("23.4", "orders,items").run(LOOKUP + "as: 'inv', pipeline: [{$project: {qty: 1}}, "
        + "{$lookup: {from: 'orders', localField: 'sku', foreignField: 'item', as: 'back'}}]}}]}");
    assertHas(log, "keep \n      '$.\"qty\"',",
        "from \"Q5\" f \n      \n    ]");
    assertFalse(log.contains("f.\"SOURCE\""), log);
  }

  @Test
  void lookupAfterANestedLookupJoinsOnItsSource() throws Exception {
    // The nested lookup joins on DATA, while the outer join after it matches sku against the
    // SOURCE column of the sub-pipeline's output.
    String log = new TestDb("23.4", "orders,items").run(LOOKUP + "localField: 'item', foreignField: 'sku', as: 'inv', "
        + "pipeline: [{$lookup: {from: 'orders', localField: 'sku', foreignField: 'item', as: 'back'}}]}}]}");
    assertHas(log, "json_exists(f.\"DATA\", '$?(@.\"item\" == $x)'",
        "json_exists(f.\"SOURCE\", '$?(@.\"sku\" == $x)'");
  }

  @Test
  void lookupRefusesSubStagesThatWouldChangeTheJoin() throws Exception {
    TestDb db = new TestDb("23.4", "orders,items");
    String fields = LOOKUP + "localField: 'item', foreignField: 'sku', as: 'inv', pipeline: ";
    // Each sub-stage below gets this same message: a limit, excluding or not including sku, a
    // lookup written into sku, and dropping _id when _id is the foreign join field.
    String refused = "MONGO-3130: The pipeline of $lookup holds a stage that cannot run there.";
    assertEquals(refused, db.error(fields + "[{$limit: 2}]}}]}"));
    assertEquals(refused, db.error(fields + "[{$project: {sku: 0}}]}}]}"));
    assertEquals(refused, db.error(fields + "[{$project: {qty: 1}}]}}]}"));
    assertEquals(refused, db.error(fields + "[{$lookup: {from: 'orders', as: 'sku'}}]}}]}"));
    assertEquals(refused, db.error(LOOKUP + "localField: 'item', foreignField: '_id', as: 'inv', "
        + "pipeline: [{$project: {_id: 0}}]}}]}"));
  }

  @Test
  void lookupSpecMistakesAreRefused() throws Exception {
    TestDb db = new TestDb("23.4", "orders,items");
    // Each missing or unsupported field is named in the message.
    assertEquals("MONGO-3131: $lookup requires the field foreignField.",
        db.error(LOOKUP + "localField: 'item', as: 'inv'}}]}"));
    assertEquals("MONGO-3131: $lookup requires the field from.",
        db.error("{aggregate: 'orders', pipeline: [{$lookup: {as: 'inv'}}]}"));
    assertEquals("MONGO-3086: let is not supported in $lookup.",
        db.error(LOOKUP + "let: {}, as: 'inv', pipeline: []}}]}"));
  }

  @Test
  void unionWithACollectionAddsItsRowsToTheInput() throws Exception {
    // The string form names only the collection. Its rows come first, and the input's rows after
    // the $match are added with union all.
    String log = new TestDb("23.4", "orders,items").run(
        "{aggregate: 'orders', pipeline: [{$match: {a: 1}}, {$unionWith: 'items'}]}");
    assertHas(log, "\"Q3\" (\"DATA\") as (\n  select \"DATA\" from \"items\"\n)",
        "from \"Q3\" q\n  union all \n  select \"DATA\" from \"Q2\"");
  }

  @Test
  void unionWithPipelineRunsOnTheOtherCollection() throws Exception {
    // The sub-pipeline's $match and $limit run on items (Q2 to Q4) before the result is unioned
    // with the input Q1.
    String log = new TestDb("23.4", "orders,items").run("{aggregate: 'orders', pipeline: [{$unionWith: "
        + "{coll: 'items', pipeline: [{$match: {b: 2}}, {$limit: 4}]}}]}");
    assertHas(log, "select \"DATA\" from \"items\"",
        "from \"Q2\" q\n  where json_exists(\"DATA\", '$?(@.\"b\" == $B0)'",
        "from \"Q4\" q\n  union all \n  select \"DATA\" from \"Q1\"");
  }

  @Test
  void unionWithDocumentsFirstNeedsNoCollection() throws Exception {
    // A sub-pipeline starting with $documents does not read a collection, so the missing name nope
    // does not matter. The documents' values bind first, then the inner $match value.
    String log = new TestDb("23.4", "orders").run("{aggregate: 'orders', pipeline: [{$unionWith: "
        + "{coll: 'nope', pipeline: [{$documents: [{x: 1}, {x: 's'}]}, {$match: {x: 1}}]}}]}");
    assertHas(log, "newArray(newObject(\"x\", $b1),newObject(\"x\", $b2))",
        "union all \n  select \"DATA\" from \"Q1\"",
        ":1 = 1\n  :2 = \"s\"\n  :3 = 1\n");
  }

  @Test
  void unionWithAMissingCollectionKeepsTheInputOnly() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    // When the named collection is missing and no $documents leads, nothing is unioned and the
    // inner $limit leaves no trace.
    String log = db.run("{aggregate: 'orders', pipeline: [{$unionWith: {coll: 'nope', pipeline: [{$limit: 1}]}}]}");
    assertFalse(log.contains("union all"), log);
    assertFalse(log.contains("fetch first"), log);
    // $documents anywhere but first in the union pipeline is refused.
    assertEquals("MONGO-4000: Stage $documents is not supported.", db.error("{aggregate: 'orders', "
        + "pipeline: [{$unionWith: {coll: 'orders', pipeline: [{$limit: 1}, {$documents: []}]}}]}"));
  }

  @Test
  void facetRunsEachPipelineOnTheSameInput() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    // Both facet pipelines read Q2, the query after the shared $match, and each facet's result is
    // aggregated from its own last query, Q4 or Q5.
    String log = db.run("{aggregate: 'orders', pipeline: [{$match: {a: 1}}, "
        + "{$facet: {top: [{$sort: {q: -1}}, {$limit: 2}], n: [{$count: 'c'}]}}]}");
    // Binds are the match value, the count field name, then the facet names in document order.
    assertHas(log, "from \"Q2\" q\n  order by",
        "from \"Q2\" q having count(*) > 0",
        "returning json) from Q4\n",
        "returning json) from Q5\n",
        ":1 = 1\n  :2 = 'c'\n  :3 = 'top'\n  :4 = 'n'\n");
    assertEquals("MONGO-3137: $facet takes a non-empty object.",
        db.error("{aggregate: 'orders', pipeline: [{$facet: {}}]}"));
  }

  @Test
  void sampleBySizeBindsTheRowLimit() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    // Size sampling orders rows randomly and keeps them while rownum stays within the size, which
    // binds as :2 after the match value.
    String log = db.run("{aggregate: 'orders', pipeline: [{$match: {a: 'x'}}, {$sample: {size: 3}}]}");
    assertHas(log, "from \"Q2\" q\n    order by dbms_random.value\n  ) where rownum <= ",
        ":1 = \"x\"\n  :2 = 3\n");
    // An infinite size keeps every row, so no rownum limit is written.
    String all = db.sql("{aggregate: 'orders', pipeline: [{$sample: {size: {$numberDouble: 'Infinity'}}}]}");
    assertTrue(all.contains("order by dbms_random.value") && !all.contains("rownum"), all);
  }

  @Test
  void sampleByProbabilityUsesAPercentage() throws Exception {
    // A probability of 0.25 becomes the percentage 25 in the sample clause.
    String log = new TestDb("23.4", "orders").run("{aggregate: 'orders', pipeline: [{$sample: {probability: 0.25}}]}");
    assertHas(log, "select \"DATA\" from \"Q1\" sample(25)\n");
  }

  @Test
  void sampleMistakesAreRefused() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    String pre = "{aggregate: 'orders', pipeline: [{$sample: ";
    // Size must not be negative and probability must lie below 1; giving both is refused with
    // 3408.
    assertEquals("MONGO-3409: The size of $sample must be a non-negative number: -1.", db.error(pre + "{size: -1}}]}"));
    assertEquals("MONGO-3410: The probability of $sample must be a number between 0 and 1: 1.",
        db.error(pre + "{probability: 1}}]}"));
    assertTrue(db.error(pre + "{size: 1, probability: 0.5}}]}").startsWith("MONGO-3408:"));
  }

  @Test
  void sqlReadsTheInputByNameWithItsBindsAfterEarlierOnes() throws Exception {
    // inputName names the query holding the prior stage's output so the statement can read it. The
    // statement is copied as written, and its binds follow the outer ones.
    String log = new TestDb("23.4", "orders").run("{aggregate: 'orders', pipeline: [{$match: {a: 1}}, "
        + "{$sql: {statement: 'select DATA from ORD where x > ? and y = ?', binds: [5, 'x'], inputName: 'ORD'}}, "
        + "{$limit: 1}]}");
    assertHas(log, "\"ORD\" (\"DATA\") as (\n  select \"DATA\"\n  from \"Q2\" q\n)",
        "\"Q4\" (\"DATA\") as (select DATA from ORD where x > ? and y = ?\n)",
        ":1 = 1\n  :2 = 5\n  :3 = 'x'\n");
  }

  @Test
  void sqlBindsEachTypeAsItsSqlValue() throws Exception {
    // Without inputName the prior query is named INPUT. Each bind is logged as its SQL value, and
    // the decimal keeps its two-digit scale.
    String log = new TestDb("23.4", "orders").run("{aggregate: 'orders', pipeline: [{$sql: {statement: 'select ?', "
        + "binds: [null, true, 2.5, {$numberLong: '7'}, {$numberDecimal: '1.50'}]}}]}");
    assertHas(log, "\"INPUT\" (\"DATA\") as (",
        ":1 = null\n  :2 = true\n  :3 = 2.5\n  :4 = 7\n  :5 = 1.50\n");
  }

  @Test
  void sqlMistakesAreRefused() throws Exception {
    TestDb db = new TestDb("23.4", "orders");
    String pre = "{aggregate: 'orders', pipeline: [{$sql: {statement: 'select ?', ";
    // An array of arrays is a batch, refused with a plain message. Mixing an array with a scalar,
    // a document bind, or an input name holding a double quote each gets a coded refusal.
    assertEquals("Stage may not use batching", db.error(pre + "binds: [[1], [2]]}}]}"));
    assertEquals("MONGO-3116: Each entry of a batch of binds must be an array.", db.error(pre + "binds: [[1], 2]}}]}"));
    assertEquals("MONGO-3109: Binds of type DOCUMENT are not supported.", db.error(pre + "binds: [{a: 1}]}}]}"));
    assertTrue(db.error(pre + "inputName: 'a\"b'}}]}").startsWith("MONGO-4003:"));
  }
}
