// Stand-in for the vendor's document store document: a JSON object value.
package oracle.soda;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import java.io.StringReader;

import oracle.sql.json.OracleJsonObject;

/**
 * A document whose content is a JSON object.
 */
public class OracleDocument {

  private final OracleJsonObject content;

  public OracleDocument(OracleJsonObject content) {
    this.content = content;
  }

  /**
   * Returns the content as the given type: the value itself for OracleJsonValue or
   * OracleJsonObject, or a JsonObject read from its JSON text.
   */
  public <T> T getContentAs(Class<T> type) throws OracleException {
    if (type.isInstance(content)) {
      return type.cast(content);
    }
    if (type != JsonObject.class) {
      throw new OracleException("Content cannot be read as " + type.getName());
    }
    try (JsonReader reader = Json.createReader(new StringReader(content.toString()))) {
      return type.cast(reader.readObject());
    } catch (JsonException e) {
      throw new OracleException(e);
    }
  }
}
