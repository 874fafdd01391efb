/*
 * Parses $sortArray. The input becomes the only child expression, while sortBy is kept as raw BSON
 * and exposed through getSortBy.
 */
package oracle.ml.agg.expr;

import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $sortArray: {input, sortBy}, sortBy being 1, -1 or a document of fields and directions. Child:
 * the input.
 */
public class MongoSortArrayOp extends MongoExpression {

  /**
   * Reported through getSupportedFields as the field names this operator's document may hold.
   */
  private static final Set<String> FIELDS = Set.of("input", "sortBy");

  private final BsonValue sortBy;

  @Override
  public Set<String> getSupportedFields() {
    return FIELDS;
  }

  MongoSortArrayOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    children = getFieldsAsExpressions(value, "input");
    sortBy = getField(value.asDocument(), "sortBy", true);
    // Only the BSON kind is checked. A number or a document passes, while a string such as 'a' or
    // an array is refused with PSH_OP_INVALID_ARGS naming the operator.
    if (!sortBy.isNumber() && !sortBy.isDocument())
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS, opName);
  }

  public BsonValue getSortBy() {
    return sortBy;
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.SORT_ARRAY_OP;
  }
}
