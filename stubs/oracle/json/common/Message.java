// Stand-in for the vendor's message base class: a numbered message whose text comes from a
// resource bundle.
package oracle.json.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A message with a numeric key. Its text is the bundle entry named by the key (for example
 * "3012"), formatted with {@linkplain MessageFormat} and led by the prefix and key, as in
 * "MONGO-3012: ...".
 */
public abstract class Message {

  private final int key;

  protected Message(int key) {
    this.key = key;
  }

  /**
   * Returns the text of this message with its {0}-style arguments filled in.
   */
  public String get(Object... args) {
    String text = MessageFormat.format(getBundle().getString(Integer.toString(key)), args);
    return getPrefix() + "-" + key + ": " + text;
  }

  /** The bundle that holds the texts, keyed by message number. */
  protected abstract ResourceBundle getBundle();

  /** A prefix the client expects for this message, or null. */
  protected abstract String getExpectedPrefix();

  /** The prefix that leads every text. */
  protected abstract String getPrefix();
}
