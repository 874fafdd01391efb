package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $rand: a random number between 0 and 1; its operand is an empty document.
 */
public class MongoRandOp extends MongoExpression {

  MongoRandOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    validateOpFields(value);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.RAND_OP;
  }
}
