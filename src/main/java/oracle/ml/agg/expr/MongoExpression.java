package oracle.ml.agg.expr;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoStageGroup;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * An aggregation expression parsed from BSON: a literal, a path, an array or object constructor,
 * or an operator with its operands as child expressions.
 */
public abstract class MongoExpression {

  /** The kinds of expression; each one has its own class. */
  public enum ExpressionType {
    LITERAL, PATH_EXPR, ACCUMULATE_OP, ARRAY_EXPR, ARRAY_OP, BOOLEAN_OP, COMP_OP, COND_OP,
    CONVERT_OP, DATE_PARTS_OP, IF_NULL_OP, LET_OP, MERGE_OBJ, NUMERIC_OP, NUMERIC_1_OP, OBJ_EXPR,
    OBJ_TO_ARRAY, RAND_OP, SET_OP, SORT_ARRAY_OP, STRING_OP, SWITCH_OP, TRIM_STRING_OP
  }

  protected static final MongoExpression[] EMPTY_ARRAY = new MongoExpression[0];

  /** No upper bound on the operand count. */
  protected static final int ANY = Integer.MAX_VALUE;

  /** Builds an operator from its name, opType and operand. */
  private interface OpMaker {
    MongoExpression make(String op, int type, BsonValue value) throws MongoSodaException;
  }

  /** The operators that can be translated, by name. */
  private static final Map<String, Map.Entry<OpMaker, Integer>> OPS = new HashMap<>();

  static {
    // A name's position in the list is its opType; null stands for a number with no operator.
    ops(MongoArrayOp::new, "$filter", "$in", "$indexOfArray", "$isArray", "$map", "$arrayToObject",
        "$range", "$reduce", "$reverseArray", "$size", "$slice", "$zip", "$arrayElemAt",
        "$concatArrays", "$first", "$last", "$firstN", "$lastN");
    ops(MongoDatePartsOp::new, "$dayOfWeek", "$dayOfMonth", "$dayOfYear", "$hour", "$isoDayOfWeek",
        "$isoWeek", "$isoWeekYear", "$millisecond", "$minute", "$month", "$second", "$week", "$year",
        "$dateToParts", "$dateToString", "$dateFromString");
    ops(MongoStringOp::new, "$concat", null, null, "$indexOfCP", null, null, null, "$strcasecmp",
        null, null, "$substr", "$toLower", "$toUpper", "$replaceOne", null, "$strLenBytes");
    ops(MongoTrimStrOp::new, "$trim", "$ltrim", "$rtrim");
    ops(MongoNumericOp::new, "$add", "$divide", "$mod", "$multiply", "$pow", "$round", "$subtract",
        "$trunc", "$log", "$atan2");
    ops(MongoNumeric1Op::new, "$abs", "$ceil", "$exp", "$floor", "$ln", "$log10", "$sqrt", "$sin",
        "$cos", "$tan", "$asin", "$acos", "$atan", "$sinh", "$cosh", "$tanh", "$degreesToRadians",
        "$radiansToDegrees");
    ops(MongoBooleanOp::new, "$and", "$or", "$not");
    ops(MongoCompOp::new, "$cmp", "$eq", "$gt", "$gte", "$lt", "$lte", "$ne");
    ops(MongoConvertOp::new, null, "$isNumber", "$toBool", "$toDate", null, "$toDouble", "$toInt",
        "$toLong", "$toObjectId", "$toString", "$type");
    ops(MongoSetOp::new, null, null, null, null, "$setIntersection", null, "$setUnion");
    ops(MongoCondOp::new, "$cond");
    ops(MongoSwitchOp::new, "$switch");
    ops(MongoIfNullOp::new, "$ifNull");
    ops(MongoLetOp::new, "$let");
    ops(MongoMergeObjectOp::new, "$mergeObjects");
    ops(MongoObjectToArrayOp::new, "$objectToArray");
    ops(MongoRandOp::new, "$rand");
    ops(MongoSortArrayOp::new, "$sortArray");
    for (String acc : new String[] {"$sum", "$avg", "$max", "$min"})
      OPS.put(acc, Map.entry((op, type, value) ->
          new MongoAccumulateOp(op, MongoStageGroup.MongoAccumulator.valueOf(op), value), 0));
  }

  private static void ops(OpMaker maker, String... names) {
    for (int i = 0; i < names.length; i++)
      if (names[i] != null)
        OPS.put(names[i], Map.entry(maker, i));
  }

  /** The operator name with its "$", or null when this is not an operator. */
  protected String opName;
  protected int opType;
  /** The operands, in the order the translator reads them. */
  protected MongoExpression[] children = EMPTY_ARRAY;

  MongoExpression() {
  }

  MongoExpression(String op, int type) {
    this.opName = op;
    this.opType = type;
  }

  /** The kind of expression, which names its class. */
  public abstract ExpressionType getExpressionType();

  /** The operator name, such as "$add", or null. */
  public String getOp() {
    return opName;
  }

  /** The operator's number within its class. */
  public int getOpType() {
    return opType;
  }

  /** The operands; never null, though single entries may be. */
  public MongoExpression[] getChildExpressions() {
    return children;
  }

  /**
   * The keys the operator accepts in document form.
   */
  public Set<String> getSupportedFields() throws MongoSodaException {
    return Collections.emptySet();
  }

  /**
   * Parses a BSON value: "$a.b" is a path of CURRENT, "$$v.a" a path of variable v, {$literal: x}
   * a literal, {$op: ...} an operator, another document an object and an array an array
   * constructor; any other value is a literal.
   */
  public static MongoExpression createExpression(BsonValue value) throws MongoSodaException {
    if (value.isString() && value.asString().getValue().startsWith("$"))
      return new MongoPathExpr(value.asString().getValue());
    if (value.isArray())
      return new MongoArrayExpr(value);
    if (!value.isDocument())
      return new MongoLiteralOp(value, false);
    BsonDocument doc = value.asDocument();
    if (doc.isEmpty() || !doc.getFirstKey().startsWith("$"))
      return new MongoObjectExpr(doc);
    String name = doc.getFirstKey();
    if (doc.size() > 1)
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS, name);
    if (name.equals("$literal"))
      return new MongoLiteralOp(doc.get(name), true);
    Map.Entry<OpMaker, Integer> op = OPS.get(name);
    if (op == null)
      throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT, name);
    return op.getKey().make(name, op.getValue(), doc.get(name));
  }

  /**
   * Parses the operands: an array gives one per element, any other value a single one. The
   * count must lie between min and max.
   */
  protected MongoExpression[] parseArgs(BsonValue value, int min, int max) throws MongoSodaException {
    BsonArray args = value.isArray() ? value.asArray() : new BsonArray(List.of(value));
    if (args.size() < min || args.size() > max)
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS, opName);
    MongoExpression[] exprs = new MongoExpression[args.size()];
    for (int i = 0; i < exprs.length; i++)
      exprs[i] = createExpression(args.get(i));
    return exprs;
  }

  /**
   * Checks that the operand is a document whose keys are all supported fields.
   */
  protected void validateOpFields(BsonValue value) throws MongoSodaException {
    if (value == null || !value.isDocument())
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS, opName);
    Set<String> fields = getSupportedFields();
    for (String key : value.asDocument().keySet())
      if (!fields.contains(key))
        throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, key, opName);
  }

  /**
   * Validates a document operand and parses the named fields, all required, in the given order.
   */
  protected MongoExpression[] getFieldsAsExpressions(BsonValue value, String... names)
      throws MongoSodaException {
    validateOpFields(value);
    MongoExpression[] exprs = new MongoExpression[names.length];
    for (int i = 0; i < names.length; i++)
      exprs[i] = getFieldAsExpression(value.asDocument(), names[i], true);
    return exprs;
  }

  /**
   * Parses a field of a document operand; a missing field gives null unless it is required.
   */
  protected MongoExpression getFieldAsExpression(BsonDocument doc, String field, boolean required)
      throws MongoSodaException {
    BsonValue value = getField(doc, field, required);
    return value == null ? null : createExpression(value);
  }

  /**
   * Reads an array field of a document operand; a missing field gives null unless it is required.
   */
  protected BsonArray getFieldAsArray(BsonDocument doc, String field, boolean required)
      throws MongoSodaException {
    BsonValue value = getField(doc, field, required);
    if (value != null && !value.isArray())
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS, opName);
    return value == null ? null : value.asArray();
  }

  /**
   * The raw value of a field of a document operand; a missing field gives null unless required.
   */
  protected BsonValue getField(BsonDocument doc, String field, boolean required)
      throws MongoSodaException {
    BsonValue value = doc.get(field);
    if (value == null && required)
      throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_MISSING, field, opName);
    return value;
  }
}
