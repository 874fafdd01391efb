package oracle.ml;

import org.bson.BsonDocument;

/**
 * Helpers for commands that read documents through a filter.
 */
public final class MongoCmdDml {

  private MongoCmdDml() {
  }

  /**
   * Combines a filter and a sort into the one filter document the filter translator reads:
   * {"$query": filter, "$orderby": sort}. A null filter matches every document.
   *
   * @param filter the filter, or null
   * @param sort the sort spec ({path: 1 | -1, ...}), or null
   * @param target the document to fill, or null for a new one
   * @param wrap when false and there is no sort, the filter is returned unwrapped
   * @return the combined filter
   */
  public static BsonDocument combineFilterSort(BsonDocument filter, BsonDocument sort,
      BsonDocument target, boolean wrap) {
    BsonDocument query = filter != null ? filter : new BsonDocument();
    if (!wrap && (sort == null || sort.isEmpty())) {
      return query;
    }
    BsonDocument result = target != null ? target : new BsonDocument();
    result.put("$query", query);
    if (sort != null) {
      result.put("$orderby", sort);
    }
    return result;
  }
}
