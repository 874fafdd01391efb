/*
 * Turns a BSON array into an expression node whose children are the parsed elements, kept in array
 * order.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoArrayExpr extends MongoExpression {

  final int size;
  MongoExpression[] values;

  public MongoArrayExpr(final BsonValue value)
      throws MongoSodaException {
    BsonArray array = value.asArray();
    size = array.size();
    if(size > 0) {
      values = new MongoExpression[size];
      int i=0;
      for(BsonValue val: array) {
          values[i++] = createExpression(val);
      }
    }
    else {
      // An empty array gets the shared EMPTY_ARRAY, so a size of 0 always goes with an empty child
      // list.
      values = MongoExpression.EMPTY_ARRAY;
    }
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.ARRAY_EXPR;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return values;
  }

}
