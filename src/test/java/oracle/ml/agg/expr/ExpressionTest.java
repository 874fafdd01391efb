/*
 * Checks how aggregation expressions inside one $addFields stage on orders become path steps over
 * temporaries ($tmp, $tmp1, ...) and binds, at releases 23.4 and 21.3, by matching fragments of
 * the logged text. Several fields are given per test, so bind numbers run across fields in field
 * order, and an expected $bN depends on every literal before it. refused compares the whole error
 * text for unsupported operators and wrong arguments.
 */
package oracle.ml.agg.expr;

import static oracle.ml.TestDb.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.ml.TestDb;
import org.junit.jupiter.api.Test;

class ExpressionTest {

  /** Runs {$addFields: {fields}} and returns the database log. */
  private static String run(String release, String fields) throws Exception {
    return new TestDb(release, "orders").run("{aggregate: 'orders', pipeline: [{$addFields: {" + fields + "}}]}");
  }

  /**
   * Unlike run, this returns the error text; the release is a parameter, so refusals that depend
   * on the release can be checked.
   */
  private static String refused(String release, String fields) throws Exception {
    return new TestDb(release, "orders").error("{aggregate: 'orders', pipeline: [{$addFields: {" + fields + "}}]}");
  }

  @Test
  void computedFieldRunsThroughTheStart() throws Exception {
    // The condition becomes a path filter test, each branch sets $tmp, and the result reaches
    // field r through $tmpP0. The literals 1, "!" and 0 are bound in order as :1 to :3.
    String log = run("23.4", "r: {$cond: [{$gt: ['$a', 1]}, {$concat: ['$s', '!']}, 0]}");
    assertHas(log, "case when '@?($.\"a\" > $b1)'\n    then (set '$tmp' = PATH 'addStrings($.\"s\", $b2)')\n"
        + "    else (set '$tmp' = PATH '$b3') end,", "assign '$.\"r\"' = PATH '$tmpP0' ignore on empty",
        ":1 = 1\n  :2 = \"!\"\n  :3 = 0\n");
  }

  @Test
  void arrayOperatorsCheckTheirInputFrom23_4() throws Exception {
    String fields = "f: {$filter: {input: '$a', as: 'x', cond: {$gt: ['$$x', 2]}, limit: 2}}, s: {$size: '$a'},"
        + " e: {$arrayElemAt: ['$a', 1]}, l: {$last: '$a'}, v: {$reverseArray: '$a'}, i: {$in: ['x', '$a']}";
    // At 23.4, $filter and $size check that their input is an array. The limit 2 is applied by
    // slice after the loop, $last reads element -1, and $in tests indexOf >= 0. Binds run 2 as b1,
    // index 1 as b2 and 'x' as b3.
    String log = run("23.4", fields);
    assertHas(log, "check 'nvl(unwrap($tmp1), true)' else 'MONGO-4014: The input of $filter must be an array.',",
        "    else (\n      set '$tmp' = PATH 'newArray()',\n      nested path '$tmp1[*]' (\n        set '$x' = PATH '@',"
            + "\n        set '$tmp2' = PATH '$x > $b1',\n        case when '@?($tmp2 == true)'",
        "set '$tmp' = PATH 'slice($tmp, 0, 2)'",
        "check '$tmp.type() == \"array\"' else 'MONGO-4014: The input of $size must be an array.',",
        "set '$tmp' = PATH 'elementAt($.\"a\", $b2)' ignore on empty,",
        "set '$tmp' = PATH 'elementAt($.\"a\", -1)' ignore on empty,",
        "sort '$tmp' reverse null on missing ignore on empty,",
        "set '$tmp1' = PATH 'indexOf($.\"a\", $b3)',\n    set '$tmp' = PATH '$tmp1 >= 0',", ":3 = \"x\"\n");
    // At 21.3 there are no checks: $size uses .size(), $last uses [last], and the string bind is
    // logged as 'x' instead of "x".
    log = run("21.3", fields);
    assertHas(log, "set '$tmp' = PATH 'newArray()',\n    nested path '$tmp1[*]' (",
        "set '$tmp' = PATH '$.\"a\".size()',", "set '$tmpP2' = PATH 'elementAt($.\"a\", $b2)',",
        "set '$tmp' = PATH '$.\"a\"[last]',", "sort '$tmp' reverse,", ":3 = 'x'\n");
    assertFalse(log.contains("check"), log);
    // $indexOfArray is supported at 23.4 but refused at 21.3.
    assertEquals("MONGO-4007: Operator $indexOfArray is not supported.", refused("21.3", "r: {$indexOfArray: ['$a', 1]}"));
  }

  @Test
  void arrayOperatorsWithComputedArguments() throws Exception {
    String log = run("23.4", "z: {$zip: {inputs: ['$a', '$b'], useLongestLength: true, defaults: [0, 1]}},"
        + " g: {$range: [0, '$n', 2]}, d: {$reduce: {input: '$a', initialValue: 0, in: {$add: ['$$value', '$$this']}}}");
    // With useLongestLength, the length is the greater of the two sizes, and b is padded with its
    // default $tmp2[1]. $range checks that step $tmp3 is a nonzero number, and $reduce adds each
    // element to $tmp2, which starts from initialValue.
    assertHas(log, "set '$tmp2' = PATH 'newArray($b1,$b2)',\n    set '$tmp1' = PATH 'greatest($.\"a\".size(), $.\"b\".size())',",
        "let '$tmp4' = PATH 'padArray($.\"b\", $tmp1, $tmp2[1])',", "set '$tmp' = PATH 'pivotArrays($tmp3, $tmp4)'",
        "check '$tmp3 != null && $tmp3.type() == \"number\" && $tmp3 != 0' else 'MONGO-4011: Invalid arguments for $range.',",
        "set '$tmp' = PATH 'generate($tmp1, $tmp2, $tmp3)'",
        "nested path '$tmp1[*]' (\n        set '$tmp2' = PATH '$tmp2 + @'\n      ),\n      set '$tmp' = PATH '$tmp2'");
  }

  @Test
  void datePartsReadTheirChildrenByPosition() throws Exception {
    String log = run("23.4", "h: {$hour: {date: '$d', timezone: 'UTC'}}, w: {$dayOfWeek: '$d'},"
        + " s: {$dateToString: {date: '$d', format: '%w', onNull: 'none'}},"
        + " p: {$dateFromString: {dateString: '$s', format: {$first: '$f'}, timezone: {$first: '$z'}, onNull: 0}}");
    // A null or missing date yields null, $hour reads the hour after the UTC zone bound as :1 is
    // applied, and $dayOfWeek adds 1 to weekday. The binds put onNull's "none" at :2 ahead of
    // format's "%w" at :3, so bind order is not the key order of the spec.
    assertHas(log, "case when '$tmp1 == null || !exists($tmp1.asis())'\n    then ( set '$tmp' = PATH 'null' )",
        "set '$tmp2' = PATH 'dateToObject(setTimeZone(toDateTime($tmp1), $b1))',", "PATH 'nvl($tmp2.hour ,0)'",
        "set '$tmp2' = PATH 'dateToObject(toDateTime($tmp1), \"week\")',", "PATH 'nvl($tmp2.weekday + 1 ,0)'",
        "'MONGO-4018: The input of $dateToString must be a date.'", "set '$tmp' = PATH 'formatDate($tmp1, $tmp2)' ,",
        "case when '$tmp2==\"%w\" || $tmp2==\"%u\"'\n    then (set '$tmp' = PATH 'string(toInteger($tmp)+1)')",
        "set '$tmp' = PATH 'parseDate($.\"s\", $tmp1)',", "then ( set '$tmp' = PATH '$b4')",
        "set '$tmp' = PATH 'addTimeZone($tmp, $tmp2)') end,", ":1 = \"UTC\"\n  :2 = \"none\"\n  :3 = \"%w\"\n");
  }

  @Test
  void stringAndTrimOperators() throws Exception {
    String log = run("23.4", "c: {$concat: ['$a', '-']}, i: {$indexOfCP: ['$s', 'b', 1, 5]},"
        + " r: {$replaceOne: {input: '$s', find: 'a', replacement: 'b'}}, b: {$strLenBytes: '$s'},"
        + " t: {$ltrim: {input: '$s', chars: 'x'}}, u: {$substr: ['$s', 1, 2]}");
    // Binds run '-' as b1, 'b', 1 and 5 as b2 to b4, 'a' and 'b' as b5 and b6, 'x' as b7, and 1
    // and 2 as b8 and b9. For $indexOfCP the fourth strstr argument is 5-1+1-1 = 4.
    assertHas(log, "PATH 'addStrings($.\"a\", $b1)'",
        "check '$tmp1.type() == \"string\" && $tmp2.type() == \"string\"' else 'MONGO-4017: The input of $indexOfCP must be a string.',",
        "set '$tmp' = PATH 'strstr($tmp1, $tmp2, $tmp3, $tmp4-$tmp3+length($tmp2)-1)'",
        "set '$tmp' = PATH 'replace($tmp1, $tmp2, $tmp3, 1)'", "set '$tmp' = PATH 'length($tmp1, \"bytes\")'",
        "PATH 'ltrim($.\"s\", $b7)'", "PATH 'substr($.\"s\",$b8,$b9)'");
  }

  @Test
  void numericOperatorsJoinOperandsOrCallFunctions() throws Exception {
    String log = run("23.4", "a: {$subtract: [{$multiply: ['$a', 2]}, {$divide: ['$b', 3]}]}, r: {$round: ['$a', 1]},"
        + " t: {$trunc: '$a'}, l: {$log10: '$a'}, d: {$degreesToRadians: '$a'}, c: {$ceil: {$abs: '$a'}}");
    // Nested operators are joined with parentheses. 2, 3 and the round place 1 are bound as b1 to
    // b3, while $log10 passes 10 and $degreesToRadians writes its constant inline, neither taking
    // a bind.
    assertHas(log, "PATH '($.\"a\" * $b1) - ($.\"b\" / $b2)'", "PATH 'round($.\"a\", $b3)'", "PATH 'truncate($.\"a\")'",
        "PATH 'log($.\"a\",10)'", "PATH '((3.14159265358979/180) * $.\"a\")'", "PATH 'ceiling(abs($.\"a\"))'");
  }

  @Test
  void booleanAndComparisonOperandsDependOnRelease() throws Exception {
    String fields = "b: {$and: [{$isNumber: '$a'}, '$b']}, n: {$not: ['$a']}, c: {$cmp: ['$a', 5]}";
    String log = run("21.3", fields);
    // At 21.3, $isNumber yields true through json_scalar, and plain fields go through toBoolean in
    // lax mode. $cmp binds 5 twice, once for > as b1 and once for < as b2, and falls through to 0.
    assertHas(log, "then (set '$tmp1' = json_scalar(true))",
        "set '$tmp' = PATH '($tmp1 == true) && (toBoolean($.\"b\", \"lax\") == true)'",
        "PATH '!(toBoolean($.\"a\", \"lax\") == true)'", "case when '$?($.\"a\" > $b1)'",
        "when '$?($.\"a\" < $b2)'\n      then (set '$tmp' = -1)\n      else (set '$tmp' = 0) end");
    log = run("23.4", fields);
    // At 23.4 the true is a path literal, and $tmp1 itself also passes through toBoolean.
    assertHas(log, "then (set '$tmp1' = PATH 'true')", "set '$tmp' = PATH '(toBoolean($tmp1, \"lax\") == true) && ");
  }

  @Test
  void conversionsDependOnRelease() throws Exception {
    String log = run("23.4", "i: {$toLong: '$a'}, o: {$toObjectId: '$a'}, e: {$eq: [{$toString: '$a'}, '1']},"
        + " t: {$type: '$a'}");
    // $toString is set into $tmp1 before being compared with '1', which is bound as b1, and $type
    // maps type2 names through decode.
    assertHas(log, "PATH 'toInteger($.\"a\", \"long\")'", "PATH 'toBinary($.\"a\", \"id\")'",
        "set '$tmp1' = PATH 'string($.\"a\")',\n    set '$tmp' = PATH '$tmp1 == $b1',",
        "set '$tmp' = PATH 'decode(type2($tmp1),\"boolean\",\"bool\",");
    assertEquals("MONGO-4007: Operator $toInt is not supported.", refused("21.3", "r: {$toInt: '$a'}"));
  }

  @Test
  void conditionalsSetsAndVariables() throws Exception {
    String log = run("23.4", "s: {$switch: {branches: [{case: {$gt: ['$a', 1]}, then: 'big'}]}},"
        + " c: {$cond: {if: '$f', then: 1, else: {$first: '$a'}}}, n: {$ifNull: ['$a', '$b', 0]},"
        + " l: {$let: {vars: {x: {$add: ['$a', 1]}, y: '$b'}, in: {$multiply: ['$$x', '$$y']}}},"
        + " u: {$setUnion: ['$a']}, v: {$setUnion: ['$a', '$b']}, w: {$setIntersection: ['$a', '$b']},"
        + " x: {$setUnion: [{$filter: {input: '$a', cond: '$$this'}}]}");
    // With no default, $switch has no else, and $first reads element 0. Binds run 1, 'big', 1, 0
    // and 1 as b1 to b5. A single-array $setUnion unions the elements into an empty array, two
    // arrays use unionArrays, and a computed input is unioned from $tmp1.
    assertHas(log, "case when '$.\"a\" > $b1'\n         then (set '$tmp' = PATH '$b2')\n    end\n    /* end $switch */",
        "case when 'toBoolean($.\"f\", \"lax\") == true'\n    then (set '$tmp' = PATH '$b3')\n"
            + "    else (set '$tmp' = PATH 'elementAt($.\"a\", 0)' ignore on empty) end,",
        "PATH 'coalesce($.\"a\", $.\"b\", $b4)'",
        "set '$tmp1' = PATH '$.\"a\" + $b5',\n    set '$tmp2' = PATH '$.\"b\"',\n    set '$tmp3' = PATH '$tmp1 * $tmp2',",
        "set '$tmp' = PATH 'newArray()',\n    union '$tmp' = PATH '$.\"a\"[*]',",
        "set '$tmp' = PATH 'unionArrays($.\"a\", $.\"b\")',", "PATH 'intersectArrays($.\"a\", $.\"b\")'",
        "set '$tmp' = PATH 'newArray()',\n    union '$tmp' = PATH '$tmp1[*]',");
  }

  @Test
  void objectsSortingLiteralsAndAccumulators() throws Exception {
    String log = run("23.4", "m: {$mergeObjects: ['$a', {k: 1}]}, o: {$objectToArray: '$o'}, r: {$rand: {}},"
        + " s: {$sortArray: {input: '$a', sortBy: {x: 1, \"y'z\": -1}}}, l: {$literal: '$x'},"
        + " u: {$sum: '$a'}, v: {$min: '$a'}, w: {$max: ['$a', '$b']}, z: {$sum: null}");
    // The sortBy key y'z has its quote doubled in the sort clause. $literal binds "$x" as a string
    // instead of reading field x, and a null $sum becomes the constant 0. $min skips nulls, while
    // two $max arguments are gathered into $tmp1 first.
    assertHas(log, "set '$tmp' = PATH 'newObject()',\n    merge '$tmp' = PATH '$.\"a\"' ignore on empty,"
        + "\n    merge '$tmp' = PATH 'newObject(\"k\", $b1)' ignore on empty,",
        "PATH 'keyValues($.\"o\", \"k\", \"v\")'", "set '$tmp' = dbms_random.value(),",
        "sort '$tmp' order by '$.x' asc, '$.y''z' desc null on missing ignore on empty,",
        "set '$tmp' = PATH '$.\"a\"[*].sum()',  case when '$tmp == null' then (set '$tmp' = 0) end,",
        "PATH '$.\"a\"[*]?(@ != null).min()'", "set '$tmp' = PATH '$tmp1[*].max()'", "set '$tmp' = PATH '0',",
        ":1 = 1\n  :2 = \"$x\"\n");
  }

  @Test
  void wrongArgumentsAreRefusedWithTheirMessage() throws Exception {
    // Each refusal checks the exact message: a missing index, an unknown operator, a missing else,
    // an unknown variable, and, by code only, a $let variable named Xy.
    assertEquals("MONGO-4011: Invalid arguments for $arrayElemAt.", refused("23.4", "r: {$arrayElemAt: ['$a']}"));
    assertEquals("MONGO-4007: Operator $foo is not supported.", refused("23.4", "r: {$foo: 1}"));
    assertEquals("MONGO-4010: Field else of $cond is missing.", refused("23.4", "r: {$cond: {if: 1, then: 2}}"));
    assertEquals("MONGO-3049: Variable $$nope is not supported.", refused("23.4", "r: '$$nope'"));
    assertTrue(refused("23.4", "r: {$let: {vars: {Xy: 1}, in: 1}}").startsWith("MONGO-3123: "));
  }
}
