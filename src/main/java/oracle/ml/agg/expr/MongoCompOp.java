package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * Comparisons of two operands: $cmp 0, $eq 1, $gt 2, $gte 3, $lt 4, $lte 5, $ne 6.
 */
public class MongoCompOp extends MongoExpression {

  MongoCompOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    children = parseArgs(value, 2, 2);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.COMP_OP;
  }
}
