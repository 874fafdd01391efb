/*
 * Parses $let into its variable names and child expressions, with each variable's value first, in
 * the key order of the vars document, and the in expression last.
 */
package oracle.ml.agg.expr;

import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $let: {vars: {name: expression, ...}, in: expression}. Children: the value of each variable in
 * the order of getVarNames(), then `in`.
 */
public class MongoLetOp extends MongoExpression {

  private static final Set<String> FIELDS = Set.of("vars", "in");

  private final String[] varNames;

  @Override
  public Set<String> getSupportedFields() {
    return FIELDS;
  }

  MongoLetOp(String op, int type, BsonValue value) throws MongoSodaException {
    super(op, type);
    // Parsing in first also checks the whole operand against FIELDS and requires in, so the
    // asDocument call below is reached only for a document.
    MongoExpression in = getFieldsAsExpressions(value, "in")[0];
    BsonValue vars = getField(value.asDocument(), "vars", true);
    if (!vars.isDocument())
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS, opName);
    BsonDocument doc = vars.asDocument();
    varNames = doc.keySet().toArray(new String[0]);
    // For vars {a: 1, b: "$x"}, varNames is [a, b] and children holds three entries, with in at
    // index 2.
    children = new MongoExpression[varNames.length + 1];
    for (int i = 0; i < varNames.length; i++)
      children[i] = createExpression(doc.get(varNames[i]));
    children[varNames.length] = in;
  }

  public String[] getVarNames() {
    return varNames;
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.LET_OP;
  }
}
