package oracle.ml.agg.expr;

import org.bson.BsonValue;

/**
 * A constant value, written plainly or as {$literal: value}.
 */
public class MongoLiteralOp extends MongoExpression {

  private final BsonValue value;
  private final boolean dollarLiteral;

  MongoLiteralOp(BsonValue value, boolean dollarLiteral) {
    this.value = value;
    this.dollarLiteral = dollarLiteral;
  }

  public BsonValue getValue() {
    return value;
  }

  /** True when the value was given as {$literal: value}. */
  public boolean isDollarLiteral() {
    return dollarLiteral;
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.LITERAL;
  }
}
