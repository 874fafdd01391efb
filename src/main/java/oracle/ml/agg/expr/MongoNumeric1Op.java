package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * One-operand numeric operators: $abs 0, $ceil 1, $exp 2, $floor 3, $ln 4, $log10 5, $sqrt 6,
 * $sin 7, $cos 8, $tan 9, $asin 10, $acos 11, $atan 12, $sinh 13, $cosh 14, $tanh 15,
 * $degreesToRadians 16, $radiansToDegrees 17.
 */
public class MongoNumeric1Op extends MongoExpression {

  MongoNumeric1Op(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    children = parseArgs(value, 1, 1);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.NUMERIC_1_OP;
  }
}
