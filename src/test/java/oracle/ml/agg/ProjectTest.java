/*
 * Checks how the projection stages $project, $unset, $addFields, $set, $replaceRoot, $replaceWith
 * and $unwind of an aggregate command on orders are written as transform steps and binds, by
 * matching fragments of the logged text. The helpers run and refused build the command from a
 * pipeline literal, and return either the log or the error text. Where the release matters, 23.4
 * output adds 'ignore on empty', typed binds and object checks that 21.3 output lacks.
 */
package oracle.ml.agg;

import static oracle.ml.TestDb.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import oracle.ml.TestDb;
import org.junit.jupiter.api.Test;

class ProjectTest {

  /**
   * Builds a new TestDb of the given release for each call; pipeline must be JSON array text,
   * since it is spliced in as is.
   */
  private static String run(String release, String pipeline) throws Exception {
    return new TestDb(release, "orders").run("{aggregate: 'orders', pipeline: " + pipeline + "}");
  }

  /**
   * Always uses release 23.4 and returns the error text instead of a log.
   */
  private static String refused(String pipeline) throws Exception {
    return new TestDb("23.4", "orders").error("{aggregate: 'orders', pipeline: " + pipeline + "}");
  }

  @Test
  void projectComputesThenKeepsIncludedPathsAndRemovesId() throws Exception {
    // The computed field d is first set into temporary $tmpP0 and then assigned, and the literal 2
    // becomes bind b1, passed as a typed number and logged as :1 = 2. The keep list holds a, b.c
    // and the computed d, while _id: 0 turns into a separate remove.
    String log = run("23.4", "[{$project: {a: 1, 'b.c': 1, _id: 0, d: {$add: ['$x', 2]}}}]");
    assertHas(log, "set '$tmpP0' = PATH '$.\"x\" + $b1' ignore on empty,",
        "assign '$.\"d\"' = PATH '$tmpP0' ignore on empty,",
        "keep \n      '$.\"a\"',\n      '$.\"b\".\"c\"',\n      '$.\"d\"', remove '$.\"_id\"'",
        "passing treat(? as json(scalar number)) as \"b1\"", ":1 = 2\n");
  }

  @Test
  void computedFieldsBefore23_4KeepIdAndAreNotIgnoredOnEmpty() throws Exception {
    // At 21.3 the nested object b splits into an assign for b.c and a kept path for b.d. The
    // literal true is bound as :1 and the array [1, '$z'] binds 1 as :2 inside newArray. _id stays
    // in the kept paths because it is not excluded.
    String log = run("21.3", "[{$project: {b: {c: '$x', d: 1}, e: {$literal: true}, a: [1, '$z']}}]");
    assertHas(log, "assign '$.\"b\".\"c\"' = PATH '$tmpP0',", "set '$tmpP1' = PATH '$b1',",
        "set '$tmpP2' = PATH 'newArray($b2,$.\"z\")',", "'$.\"b\".\"d\"',", "'$.\"e\"',", "'$.\"_id\"'",
        "passing ? as \"b1\"", ":1 = true\n  :2 = 1\n");
    assertFalse(log.contains("ignore on empty"), log);
  }

  @Test
  void exclusionAndUnsetRemoveEachPath() throws Exception {
    // The value false counts as an exclusion just like 0. The second stage reads the first stage's
    // result as query block Q2, and each $unset path becomes its own remove.
    String log = run("23.4", "[{$project: {a: 0, 'b.c': false}}, {$unset: ['_id', 'e.f']}]");
    assertHas(log, "remove '$.\"a\"', \n    remove '$.\"b\".\"c\"'\n",
        "remove '$.\"_id\"', \n    remove '$.\"e\".\"f\"'\n    type(strict)\n  )\n  from \"Q2\" q");
  }

  @Test
  void addFieldsAndSetAssignNestedPaths() throws Exception {
    // Temporary numbering restarts for each stage, so the $set stage reuses $tmpP0. The expected
    // array assign carries no 'ignore on empty'.
    String log = run("23.4", "[{$addFields: {b: {c: 5}, 'b.d': '$x'}}, {$set: {e: [1, '$q']}}]");
    assertHas(log, "assign '$.\"b\".\"c\"' = PATH '$tmpP0' ignore on empty,",
        "assign '$.\"b\".\"d\"' = PATH '$tmpP1' ignore on empty\n",
        "set '$tmpP0' = PATH 'newArray($b1,$.\"q\")',\n    assign '$.\"e\"' = PATH '$tmpP0'\n", ":1 = 5\n  :2 = 1\n");
    // Neither $addFields nor $set writes a keep, so fields that are not named survive.
    assertFalse(log.contains("keep"), log);
  }

  @Test
  void nestedComputedFieldThatFailsIsRefused() throws Exception {
    TestDb db = new TestDb("21.3", "orders");
    // Both stages must give the same error, so an unsupported operator nested under b.c is found
    // in either one.
    for (String stage : new String[] {"$project", "$addFields"}) {
      assertEquals("MONGO-4007: Operator $toInt is not supported.",
          db.error("{aggregate: 'orders', pipeline: [{" + stage + ": {b: {c: {$toInt: '$x'}}}}]}"));
    }
  }

  @Test
  void replaceRootChecksForAnObjectFrom23_4() throws Exception {
    // A path newRoot is read with json_query, where missing gives null. The object form is built
    // into $tmp, checked to be an object, and only then assigned to the root; 7 is bound as :1.
    String log = run("23.4", "[{$replaceRoot: {newRoot: '$a.b'}}, {$replaceWith: {x: '$c', y: 7}}]");
    assertHas(log, "select json_query(\"DATA\", '$.\"a\".\"b\"' error on error null on empty)",
        "set '$tmp'  = PATH 'newObject(\"x\", $.\"c\",\"y\", $b1)',",
        "check '$tmp.type() == \"object\"' else 'MONGO-4015: The new root must be an object.',",
        "assign '$'  = PATH '$tmp'", ":1 = 7\n");
    // At 21.3 the object is assigned to the root directly, with no temporary and no check.
    log = run("21.3", "[{$replaceWith: {x: '$c'}}]");
    assertHas(log, "assign '$' = PATH 'newObject(\"x\", $.\"c\")'");
    assertFalse(log.contains("check"), log);
  }

  @Test
  void unwindExpandsTheArrayAndStoresTheIndex() throws Exception {
    // The string form expands '$a.b' with no options. The object form adds the null and empty
    // handling that preserveNullAndEmptyArrays needs, plus an ordinality column. position-1 makes
    // the index start at zero, so the first element stores 0 in field i.
    String log = run("23.4", "[{$unwind: '$a.b'}, "
        + "{$unwind: {path: '$c', includeArrayIndex: 'i', preserveNullAndEmptyArrays: true}}]");
    assertHas(log, "json_expand_array(q.\"DATA\", '$.\"a\".\"b\"[*]' columns(\"DATA\" json path '$')) jt",
        "\"Q3\" (\"DATA\", \"POSITION\") as (\n  select jt.\"DATA\", jt.position-1",
        "'$.\"c\"[*]' ignore on missing ignore on empty null on null columns(\"DATA\" json path '$', "
            + "position for ordinality)) jt",
        "select json_transform(\"DATA\", set '$.i' = \"POSITION\")\n  from \"Q3\" q");
  }

  @Test
  void wrongSpecsAreRefused() throws Exception {
    // Each spec breaks one rule: mixing 0 and 1, overlapping paths a and a.b, an empty field list,
    // a number among $unset names, newRoot missing, an $unwind path without '$', and a numeric
    // includeArrayIndex.
    assertEquals("MONGO-3074: A projection cannot mix inclusion and exclusion.", refused("[{$project: {a: 0, b: 1}}]"));
    assertEquals("MONGO-3045: Path collision at a.b.", refused("[{$project: {a: 1, 'a.b': 1}}]"));
    assertEquals("MONGO-3073: A projection must specify at least one field.", refused("[{$addFields: {}}]"));
    assertEquals("MONGO-3075: $unset takes a field name or an array of field names.", refused("[{$unset: [1]}]"));
    assertEquals("MONGO-3046: $replaceRoot requires newRoot.", refused("[{$replaceRoot: {root: '$a'}}]"));
    assertEquals("MONGO-3092: Invalid option of $unwind: a.", refused("[{$unwind: 'a'}]"));
    assertEquals("MONGO-3083: The field includeArrayIndex of $unwind must be a string.",
        refused("[{$unwind: {path: '$a', includeArrayIndex: 5}}]"));
  }
}
