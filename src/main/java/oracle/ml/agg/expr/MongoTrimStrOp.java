/*
 * Parses a trimming operator's document into one or two children. Input is always first, and chars
 * is second only when that field is present.
 */
package oracle.ml.agg.expr;

import java.util.Set;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * Trimming operators: $trim 0, $ltrim 1, $rtrim 2. Children: the input, then the characters
 * to trim when given.
 */
public class MongoTrimStrOp extends MongoExpression {

  private static final Set<String> FIELDS = Set.of("input", "chars");

  @Override
  public Set<String> getSupportedFields() {
    return FIELDS;
  }

  MongoTrimStrOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    children = getFieldsAsExpressions(value, "input");
    // A plain get yields null when chars is absent, leaving the single-child array built from
    // input in place. When chars is present, the array is rebuilt with input kept at index 0.
    BsonValue chars = value.asDocument().get("chars");
    if (chars != null)
      children = new MongoExpression[] {children[0], createExpression(chars)};
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.TRIM_STRING_OP;
  }
}
