package oracle.ml;

import java.io.IOException;
import java.util.Map;

import oracle.json.util.ByteArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Turns a $match filter into the filter the filter translator reads.
 */
public final class MongoSodaFilter {

  private MongoSodaFilter() {
  }

  /**
   * Returns the filter to translate. The translator's own top-level fields ($id, $query,
   * $orderby) are not filter operators and raise RR_UNSUPPORTED_OPER. With idRewrite, a
   * top-level {_id: ObjectId} or {_id: {$eq: ObjectId}} becomes the key lookup
   * {"$id": upper-case hex of the ObjectId}, noted in the options' writer when there is one.
   */
  public static BsonDocument rewrite(BsonDocument filter, FilterRewriteOptions options)
      throws MongoSodaException {
    BsonDocument result = new BsonDocument();
    for (Map.Entry<String, BsonValue> e : filter.entrySet()) {
      String key = e.getKey();
      BsonValue value = e.getValue();
      if (key.equals("$id") || key.equals("$query") || key.equals("$orderby")) {
        throw new MongoSodaException(MongoMessage.RR_UNSUPPORTED_OPER, key);
      }
      if (options.idRewrite && key.equals("_id") && value.isDocument()
          && value.asDocument().size() == 1 && value.asDocument().containsKey("$eq")) {
        value = value.asDocument().get("$eq");
      }
      if (options.idRewrite && key.equals("_id") && value.isObjectId()) {
        byte[] oid = value.asObjectId().getValue().toByteArray();
        result.put("$id", new BsonString(ByteArray.rawToHex(oid)));
      } else {
        result.put(key, e.getValue());
      }
    }
    if (options.writer != null && result.containsKey("$id")) {
      try {
        options.writer.write("filter rewrite: " + filter.toJson() + " -> " + result.toJson()
            + "\n");
      } catch (IOException ex) {
        throw new MongoSodaException(ex);
      }
    }
    return result;
  }
}
