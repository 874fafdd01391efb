package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $objectToArray: the fields of an object as {k, v} documents.
 */
public class MongoObjectToArrayOp extends MongoExpression {

  MongoObjectToArrayOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    children = parseArgs(value, 1, 1);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.OBJ_TO_ARRAY;
  }
}
