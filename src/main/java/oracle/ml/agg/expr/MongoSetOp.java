/*
 * Parses the operand of a set operator into child expressions. Both operators named in the class
 * comment share this class and differ only in the type number passed to the base class.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * Set operators on arrays: $setIntersection 4, $setUnion 6.
 */
public class MongoSetOp extends MongoExpression {

  MongoSetOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    // The same bounds, 0 and ANY, go to parseArgs for every type, so the type number never changes
    // the parsing.
    children = parseArgs(value, 0, ANY);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.SET_OP;
  }
}
