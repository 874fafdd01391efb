/*
 * Parses $cond from either the three-element array form or the document form, and both forms give
 * the children in the order if, then, else.
 */
package oracle.ml.agg.expr;

import java.util.Set;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $cond, as [if, then, else] or {if, then, else}. Children: if, then, else.
 */
public class MongoCondOp extends MongoExpression {

  private static final Set<String> FIELDS = Set.of("if", "then", "else");

  @Override
  public Set<String> getSupportedFields() {
    return FIELDS;
  }

  MongoCondOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    // The document form must be a document, needs all three fields and rejects any key outside
    // FIELDS.
    children = value.isArray() ? parseArgs(value, 3, 3)
        : getFieldsAsExpressions(value, "if", "then", "else");
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.COND_OP;
  }
}
