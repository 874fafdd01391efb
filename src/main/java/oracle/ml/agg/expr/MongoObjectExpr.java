package oracle.ml.agg.expr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * An object constructor: each key of the document maps to an expression, in document order.
 */
public class MongoObjectExpr extends MongoExpression {

  private final Map<String, MongoExpression> entries = new LinkedHashMap<>();

  /**
   * Parses each value of the document. Keys are taken as they are, dots included.
   */
  public MongoObjectExpr(BsonDocument doc) throws MongoSodaException {
    for (Map.Entry<String, BsonValue> e : doc.entrySet())
      entries.put(e.getKey(), createExpression(e.getValue()));
  }

  public Set<String> getKeys() {
    return entries.keySet();
  }

  public MongoExpression getExpression(String key) {
    return entries.get(key);
  }

  public Set<Map.Entry<String, MongoExpression>> getEntries() {
    return entries.entrySet();
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return entries.values().toArray(EMPTY_ARRAY);
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.OBJ_EXPR;
  }
}
