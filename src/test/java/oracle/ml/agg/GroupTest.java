/*
 * Checks the SQL that $group and $bucket produce: the column list of the query that extracts keys
 * and accumulator inputs, the aggregate each accumulator maps to, and the order of binds. Refusals
 * are matched by message code prefix.
 */
package oracle.ml.agg;

import static oracle.ml.TestDb.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;

import oracle.ml.TestDb;
import org.junit.jupiter.api.Test;

class GroupTest {

  private static String run(String pipeline) throws Exception {
    // Each call uses a fresh database holding only orders, and callers pass just the
    // comma-separated stage documents.
    return new TestDb("23.4", "orders").run("{aggregate: 'orders', pipeline: [" + pipeline + "]}");
  }

  @Test
  void eachAccumulatorReadsItsOwnColumn() throws Exception {
    // $sum adds numbers and counts other values as 0, while $avg turns non-numbers into null so
    // they drop out of the average. $max and $min skip JSON nulls, and $addToSet sorts the
    // aggregated array with unique. The constant of one: {$sum: 1} binds as :1, before the ten
    // output names :2 to :11 in document order.
    String log = run("{$group: {_id: '$c', s: {$sum: '$q'}, n: {$count: {}}, a: {$avg: '$q'}, hi: {$max: '$q'},"
        + " lo: {$min: '$q'}, sp: {$stdDevPop: '$q'}, ss: {$stdDevSamp: '$q'}, p: {$push: '$q'},"
        + " u: {$addToSet: '$q'}, one: {$sum: 1}}}");
    // $count has no input column; the others keep their field index.
    assertHas(log, "\"Q2\" (\"KEY0\", \"ACC0\", \"ACC2\", \"ACC3\", \"ACC4\", \"ACC5\", \"ACC6\", \"ACC7\", \"ACC8\", \"ACC9\")",
        "json_query(\"DATA\", '$.\"c\"' error on error null on empty),\n      json('null')",
        "treat(? as json(scalar number)) as ACC9",
        "'_id' : any_value(\"KEY0\")",
        "? value sum(case when json_value(\"ACC0\",'$.type()') in ('number','double','float') then \"ACC0\" else json_scalar(0) end)",
        "? value count(1)",
        "? value avg(case when json_value(\"ACC2\",'$.type()') in ('number','double','float') then \"ACC2\" else null end)",
        "? value max(case when json_value(\"ACC3\",'$.type()') != 'null' then \"ACC3\" else null end)",
        "? value min(case when json_value(\"ACC4\",'$.type()') != 'null' then \"ACC4\" else null end)",
        "? value stddev_pop(case when json_value(\"ACC5\"", "? value stddev_samp(case when json_value(\"ACC6\"",
        "? value json_arrayagg(\"ACC7\" returning json)",
        "? value json_transform(json_arrayagg(\"ACC8\" returning json), sort '$' unique)",
        "sum(case when json_value(\"ACC9\"", "from \"Q2\" q\n  group by \"KEY0\"",
        ":1 = 1\n  :2 = 's'\n  :3 = 'n'\n  :4 = 'a'\n  :5 = 'hi'\n  :6 = 'lo'\n  :7 = 'sp'\n  :8 = 'ss'\n  :9 = 'p'\n  :10 = 'u'\n  :11 = 'one'\n");
  }

  @Test
  void firstAndLastFollowTheSortBeforeTheGroup() throws Exception {
    // With a sort before the group, each sort field becomes a rank column carried next to the
    // keys: K1 for d and K2 for e.
    String log = run("{$sort: {d: 1, e: -1}}, {$group: {_id: {c: '$c', y: '$y'}, f: {$first: '$a'}, l: {$last: '$b'}}}");
    // $first takes the min among rows of the first dense rank under the carried order (K1 asc, K2
    // desc), and $last the max among the last. The compound _id is rebuilt from KEY0 and KEY1, and
    // both are grouped on.
    assertHas(log, "\"Q3\" (\"KEY0\", \"KEY1\", \"ACC0\", \"ACC1\", \"K1\", \"K2\") as (",
        "as \"KEY0\",coalesce(\n      json_query(\"DATA\", '$.\"y\"' error on error null on empty),",
        "json_query(\"DATA\", '$.\"d\"' error on error null on empty), '$' returning any ora_rawcompare\n    ) K1,",
        "json_query(\"DATA\", '$.\"e\"' error on error null on empty), '$' returning any ora_rawcompare\n    ) K2\n"
            + "  from \"Q2\" q",
        "'_id' : {? value \"KEY0\", ? value \"KEY1\"}",
        "min(\"ACC0\") keep (dense_rank first order by K1 asc, K2 desc)",
        "max(\"ACC1\") keep (dense_rank last order by K1 asc, K2 desc)",
        "group by \"KEY0\", \"KEY1\"",
        ":1 = 'c'\n  :2 = 'y'\n  :3 = 'f'\n  :4 = 'l'\n");

    // A sort after the group orders its output, not the documents that $first reads.
    log = run("{$group: {_id: '$c', n: {$sum: 1}, f: {$first: '$x'}}}, {$sort: {n: -1}}");
    // Without a sort before the group, K1 is the row number, so $first follows the order rows come
    // from Q1. f is ACC1 because n holds ACC0.
    assertHas(log, "rownum K1\n  from \"Q1\" q", "min(\"ACC1\") keep (dense_rank first order by K1 asc)");
  }

  @Test
  void topAndBottomShareOneColumnPerSortField() throws Exception {
    // Both accumulators sort on r, so r gets the one column T2 that they share, and s gets T1. A
    // missing sort field becomes JSON null before ranking.
    String log = run("{$group: {_id: '$c', t: {$top: {sortBy: {s: -1, r: 1}, output: '$a'}},"
        + " b: {$bottom: {sortBy: {r: 1}, output: ['$a', '$b']}}}}");
    // $top maps to min keep first under its own sortBy (T1 desc, T2 asc), and $bottom to max keep
    // last under T2 asc alone.
    assertHas(log, "(\"KEY0\", \"ACC0\", \"ACC1\", \"T1\", \"T2\") as (",
        "json_query(\"DATA\", '$.\"s\"' error on error null on empty),\n        json('null')\n      ),\n"
            + "      '$' returning any ora_rawcompare\n    ) T1,",
        "json_query(\"DATA\", '$.\"r\"' error on error null on empty),\n        json('null')\n      ),\n"
            + "      '$' returning any ora_rawcompare\n    ) T2\n",
        "min(\"ACC0\") keep (dense_rank first order by T1 desc, T2 asc)",
        "max(\"ACC1\") keep (dense_rank last order by T2 asc)");
  }

  @Test
  void bucketLabelsByLowerBoundWithAndWithoutDefault() throws Exception {
    // Boundaries [0, 10, 20] give two buckets, each labelled by its lower bound. The binds run 0,
    // 10, label 0, then 10, 20, label 10, then the implicit count's constant 1 and its name
    // 'count'.
    String log = run("{$bucket: {groupBy: '$p', boundaries: [0, 10, 20]}}");
    assertHas(log, "when \"KEY0\" >= treat(? as json(scalar number)) and \"KEY0\" < treat(? as json(scalar number))"
        + " then treat(? as json(scalar number))\n    end as \"KEY0\"",
        ":1 = 0\n  :2 = 10\n  :3 = 0\n  :4 = 10\n  :5 = 20\n  :6 = 10\n  :7 = 1\n  :8 = 'count'\n");
    // With no default the case has no else branch, so a value outside every bucket gets a null
    // label.
    assertFalse(log.contains("\n      else "), log);

    // With a $match first, the key extraction Q3 reads the match's query Q2, labels are computed
    // in Q4, and grouping happens in Q5. Only ACC1 is carried in Q4, since $count needs no input.
    log = run("{$match: {a: 1}}, {$bucket: {groupBy: '$p', boundaries: [0, 10], default: 'other',"
        + " output: {n: {$count: {}}, t: {$sum: '$q'}}}}");
    assertHas(log, "\"Q3\" (\"KEY0\", \"DATA\") as (\n  select\n    json_query(\"DATA\", '$.\"p\"'",
        "from \"Q2\" q\n),\n\"Q4\" (\"KEY0\", \"ACC1\") as (",
        "else treat(? as json(scalar string)) \n    end as \"KEY0\"", "from \"Q3\" q\n), \n\"Q5\"",
        "? value count(1)", "from \"Q4\" q\n  group by \"KEY0\"",
        ":1 = 1\n  :2 = 0\n  :3 = 10\n  :4 = 0\n  :5 = \"other\"\n  :6 = 'n'\n  :7 = 't'\n");
  }

  @Test
  void wrongSpecsAreRefused() throws Exception {
    // Each row pairs a stage with the code its refusal must start with. The rows cover a missing
    // _id, a non-object accumulator, two operators in one, a name without $, an unknown operator,
    // bad $count and $top specs, and bad $bucket groupBy, boundaries, default and output names.
    String[][] cases = {
        {"{$group: {n: {$sum: 1}}}", "MONGO-3066"},
        {"{$group: {_id: 1, n: 5}}", "MONGO-3067"},
        {"{$group: {_id: 1, n: {$sum: 1, $avg: 1}}}", "MONGO-3068"},
        {"{$group: {_id: 1, n: {sum: 1}}}", "MONGO-3069"},
        {"{$group: {_id: 1, n: {$median: 1}}}", "MONGO-4001"},
        {"{$group: {_id: 1, n: {$count: 1}}}", "MONGO-3070"},
        {"{$group: {_id: 1, n: {$top: {sortBy: {x: 1}}}}}", "MONGO-3405"},
        {"{$group: {_id: 1, n: {$top: {sortBy: {x: 0}, output: 1}}}}", "MONGO-3406"},
        {"{$bucket: {groupBy: 'p', boundaries: [0, 1]}}", "MONGO-3407"},
        {"{$bucket: {groupBy: '$p', boundaries: [0, 'a']}}", "MONGO-3402"},
        {"{$bucket: {groupBy: '$p', boundaries: [1, 1]}}", "MONGO-3403"},
        {"{$bucket: {groupBy: '$p', boundaries: [0, 10], default: 0}}", "MONGO-3411"},
        {"{$bucket: {groupBy: '$p', boundaries: [0, 10], output: {_id: {$sum: 1}}}}", "MONGO-3099"}};
    // Refusals are thrown while building, before anything runs, so one database serves every case.
    TestDb db = new TestDb("23.4", "orders");
    for (String[] c : cases) {
      db.refused("{aggregate: 'orders', pipeline: [" + c[0] + "]}", c[1]);
    }
  }
}
