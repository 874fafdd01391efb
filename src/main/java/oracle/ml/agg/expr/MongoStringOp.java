/*
 * Parses the operand of a string operator into child expressions, choosing how to read it from the
 * type number. Most types take positional arguments with per-type bounds, and $replaceOne takes
 * named fields.
 */
package oracle.ml.agg.expr;

import java.util.Set;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * String operators: $concat 0, $indexOfCP 3, $strcasecmp 7, $substr 10, $toLower 11,
 * $toUpper 12, $replaceOne 13 (children: input, find, replacement), $strLenBytes 15.
 */
public class MongoStringOp extends MongoExpression {

  private static final Set<String> REPLACE_FIELDS = Set.of("input", "find", "replacement");

  /**
   * The same three field names are reported for every type, though only $replaceOne reads named
   * fields.
   */
  @Override
  public Set<String> getSupportedFields() {
    return REPLACE_FIELDS;
  }

  MongoStringOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    children = switch (type) {
      case 0 -> parseArgs(value, 1, ANY);
      // $indexOfCP takes a string, a substring and optional start and end, hence bounds 2 and 4.
      case 3 -> parseArgs(value, 2, 4);
      case 7 -> parseArgs(value, 2, 2);
      case 10 -> parseArgs(value, 3, 3);
      case 13 -> getFieldsAsExpressions(value, "input", "find", "replacement");
      // Every other type, including $toLower, $toUpper and $strLenBytes, falls here with bounds 1
      // and 1.
      default -> parseArgs(value, 1, 1);
    };
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.STRING_OP;
  }
}
