/*
 * Parses the operands of $and, $or and $not into children; each needs at least one, and $not
 * (opType 2) takes exactly one.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * Boolean operators: $and 0, $or 1, $not 2.
 */
public class MongoBooleanOp extends MongoExpression {

  MongoBooleanOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    children = parseArgs(value, 1, type == 2 ? 1 : ANY);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.BOOLEAN_OP;
  }
}
