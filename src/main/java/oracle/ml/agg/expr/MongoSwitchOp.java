/*
 * Parses $switch into a flat child array. For n branches, slots 2i and 2i+1 hold the case and then
 * of branch i, and the last slot holds the default.
 */
package oracle.ml.agg.expr;

import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $switch: {branches: [{case, then}, ...], default}. Children: case and then of each branch in
 * turn, then the default, or null when there is none.
 */
public class MongoSwitchOp extends MongoExpression {

  private static final Set<String> FIELDS = Set.of("branches", "default");

  @Override
  public Set<String> getSupportedFields() {
    return FIELDS;
  }

  MongoSwitchOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    validateOpFields(value);
    BsonDocument doc = value.asDocument();
    // Branches is read with the required flag set, and an empty array is refused next, so the
    // array below always has at least three slots.
    BsonArray branches = getFieldAsArray(doc, "branches", true);
    if (branches.isEmpty())
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS, opName);
    // Sized 2n+1. Two branches give five slots (case0, then0, case1, then1, default), so the
    // default always lands at index 2n.
    children = new MongoExpression[2 * branches.size() + 1];
    int i = 0;
    for (BsonValue branch : branches) {
      // The size check only counts fields. A branch such as {case: 1, x: 2} passes it and is left
      // to the required reads of case and then below.
      if (!branch.isDocument() || branch.asDocument().size() != 2)
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS, opName);
      children[i++] = getFieldAsExpression(branch.asDocument(), "case", true);
      children[i++] = getFieldAsExpression(branch.asDocument(), "then", true);
    }
    // After the loop, i equals 2n, the one slot the loop left free.
    children[i] = getFieldAsExpression(doc, "default", false);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.SWITCH_OP;
  }
}
