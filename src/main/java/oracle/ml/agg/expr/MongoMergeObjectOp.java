package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $mergeObjects: the operands merged into one object, later ones winning.
 */
public class MongoMergeObjectOp extends MongoExpression {

  MongoMergeObjectOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    children = parseArgs(value, 0, ANY);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.MERGE_OBJ;
  }
}
