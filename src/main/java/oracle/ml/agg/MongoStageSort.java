/*
 * Parses a $sort spec that must be a non-empty document whose values are each 1 or -1, and keeps
 * the document as given, in key order.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $sort stage: field paths mapped to 1 (ascending) or -1 (descending).
 */
public class MongoStageSort extends PipelineStage {

    private final BsonDocument sortSpec;

    public MongoStageSort(BsonValue spec) throws MongoSodaException {
        super(StageType.SORT);
        sortSpec = MongoStageSpec.document(StageType.SORT, spec);
        // An empty document has no keys to check, so it is rejected as a whole.
        if (sortSpec.isEmpty()) {
            throw MongoStageSpec.invalid(StageType.SORT, spec);
        }
        for (String key : sortSpec.keySet()) {
            checkDirection(sortSpec.get(key));
        }
    }

    /**
     * Accepts only the numbers 1 and -1.
     */
    private static void checkDirection(BsonValue dir) throws MongoSodaException {
        // Comparing the absolute double lets 1, -1, 1.0 and -1.0 of any numeric type pass, while
        // 0, 2 or "asc" throw RR_INVALID_SORT_DIR.
        if (!dir.isNumber() || Math.abs(dir.asNumber().doubleValue()) != 1) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_SORT_DIR, MongoStageSpec.text(dir));
        }
    }

    public BsonDocument getSortSpec() {
        return sortSpec;
    }

    public int getSpecSize() {
        return sortSpec.size();
    }
}
