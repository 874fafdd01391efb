package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $ifNull: the first operand that is not null, the last one being the replacement.
 */
public class MongoIfNullOp extends MongoExpression {

  MongoIfNullOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    children = parseArgs(value, 2, ANY);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.IF_NULL_OP;
  }
}
