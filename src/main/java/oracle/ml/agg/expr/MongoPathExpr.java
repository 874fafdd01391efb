package oracle.ml.agg.expr;

import java.util.Arrays;

/**
 * A field path: "$a.b" reads a.b of the variable CURRENT, "$$v.a.b" reads a.b of the variable v.
 */
public class MongoPathExpr extends MongoExpression {

  private final String variable;
  private final String[] steps;

  public MongoPathExpr(String path) {
    String[] parts = (path.startsWith("$$") ? path.substring(2) : "CURRENT." + path.substring(1))
        .split("\\.");
    variable = parts[0];
    steps = Arrays.copyOfRange(parts, 1, parts.length);
  }

  /** The variable name without "$$", such as CURRENT or ROOT. */
  public String getVariable() {
    return variable;
  }

  /** The field names after the variable. */
  public String[] getSteps() {
    return steps;
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.PATH_EXPR;
  }
}
