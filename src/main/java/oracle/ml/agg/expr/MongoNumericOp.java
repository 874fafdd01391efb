package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * Arithmetic operators: $add 0, $divide 1, $mod 2, $multiply 3, $pow 4, $round 5, $subtract 6,
 * $trunc 7, $log 8, $atan2 9.
 */
public class MongoNumericOp extends MongoExpression {

  MongoNumericOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    children = switch (type) {
      case 0, 3 -> parseArgs(value, 1, ANY);
      case 5, 7 -> parseArgs(value, 1, 2);
      default -> parseArgs(value, 2, 2);
    };
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.NUMERIC_OP;
  }
}
