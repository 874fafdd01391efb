package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * Type operators: $isNumber 1, $toBool 2, $toDate 3, $toDouble 5, $toInt 6, $toLong 7,
 * $toObjectId 8, $toString 9, $type 10.
 */
public class MongoConvertOp extends MongoExpression {

  MongoConvertOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    children = parseArgs(value, 1, 1);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.CONVERT_OP;
  }
}
