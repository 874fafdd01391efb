package oracle.ml.agg;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $group stage: the key in _id (one expression, or a document of named key expressions) and
 * output fields, each {@code {accumulator: expression}}. $top and $bottom take
 * {@code {sortBy, output}}; $count takes {@code {}}.
 */
public class MongoStageGroup extends PipelineStage {

    /**
     * The accumulators of output fields.
     */
    public enum MongoAccumulator {
        $sum, $avg, $max, $min, $first, $last, $push, $addToSet, $stdDevPop, $stdDevSamp, $count,
        $top, $bottom
    }

    private MongoExpression keyExpression;
    private LinkedHashMap<String, MongoExpression> keyExpressions;
    private final String[] fields;
    private final MongoAccumulator[] accumulators;
    private final MongoExpression[] expressions;
    private Map<Integer, BsonDocument> topBottomSortBy;

    public MongoStageGroup(BsonValue spec) throws MongoSodaException {
        super(StageType.GROUP);
        BsonDocument doc = MongoStageSpec.document(StageType.GROUP, spec);
        BsonValue id = doc.get("_id");
        if (id == null) {
            throw new MongoSodaException(MongoMessage.RR_NO_ID_IN_GBY);
        }
        // A non-empty document with no operator names its keys.
        if (id.isDocument() && !id.asDocument().isEmpty() && !id.asDocument().getFirstKey().startsWith("$")) {
            keyExpressions = new LinkedHashMap<>();
            for (Map.Entry<String, BsonValue> e : id.asDocument().entrySet()) {
                keyExpressions.put(e.getKey(), MongoExpression.createExpression(e.getValue()));
            }
        } else {
            keyExpression = MongoExpression.createExpression(id);
        }
        int n = doc.size() - 1;
        fields = new String[n];
        accumulators = new MongoAccumulator[n];
        expressions = new MongoExpression[n];
        int i = 0;
        for (Map.Entry<String, BsonValue> e : doc.entrySet()) {
            if (!e.getKey().equals("_id")) {
                fields[i] = e.getKey();
                parseAccumulator(i++, e.getValue());
            }
        }
    }

    private void parseAccumulator(int i, BsonValue value) throws MongoSodaException {
        if (!value.isDocument()) {
            throw new MongoSodaException(MongoMessage.RR_GBY_FIELD_NOT_OBJ, fields[i]);
        }
        BsonDocument doc = value.asDocument();
        if (doc.size() != 1) {
            throw new MongoSodaException(MongoMessage.RR_GBY_FIELD_NOT_SINGL, fields[i]);
        }
        String name = doc.getFirstKey();
        BsonValue arg = doc.get(name);
        try {
            accumulators[i] = MongoAccumulator.valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new MongoSodaException(name.startsWith("$") ? MongoMessage.PSH_ACCUM_NOT_SUPPORT
                : MongoMessage.RR_GBY_FIELD_NOT_ACCUM, name);
        }
        switch (accumulators[i]) {
            case $count:
                if (!arg.isDocument() || !arg.asDocument().isEmpty()) {
                    throw new MongoSodaException(MongoMessage.RR_GBY_BAD_COUNT);
                }
                break;
            case $top:
            case $bottom:
                if (!arg.isDocument()) {
                    throw new MongoSodaException(MongoMessage.RR_INVALID_TOP_BOT_ACUM, name);
                }
                BsonDocument top = arg.asDocument();
                for (String key : new String[] {"sortBy", "output"}) {
                    if (!top.containsKey(key)) {
                        throw new MongoSodaException(MongoMessage.RR_ACCUM_MISSING_FIELD, name, key);
                    }
                }
                if (top.size() != 2) {
                    throw new MongoSodaException(MongoMessage.RR_INVALID_TOP_BOT_ACUM, name);
                }
                BsonValue sortBy = top.get("sortBy");
                if (!sortBy.isDocument() || sortBy.asDocument().isEmpty()) {
                    throw new MongoSodaException(MongoMessage.RR_INVALID_SORTBY_VALUE, MongoStageSpec.text(sortBy));
                }
                for (Map.Entry<String, BsonValue> e : sortBy.asDocument().entrySet()) {
                    if (e.getKey().isEmpty() || e.getKey().startsWith("$")) {
                        throw new MongoSodaException(MongoMessage.RR_INVALID_SORTBY_KEY, e.getKey());
                    }
                    BsonValue dir = e.getValue();
                    if (!dir.isNumber() || Math.abs(dir.asNumber().doubleValue()) != 1) {
                        throw new MongoSodaException(MongoMessage.RR_INVALID_SORTBY_VALUE, MongoStageSpec.text(dir));
                    }
                }
                if (topBottomSortBy == null) {
                    topBottomSortBy = new HashMap<>();
                }
                topBottomSortBy.put(i, sortBy.asDocument());
                expressions[i] = MongoExpression.createExpression(top.get("output"));
                break;
            default:
                expressions[i] = MongoExpression.createExpression(arg);
        }
    }

    /**
     * @return The single key expression, or null when _id names its keys.
     */
    public MongoExpression getKeyExpression() {
        return keyExpression;
    }

    /**
     * @return The named key expressions in _id order, or null for a single key.
     */
    public LinkedHashMap<String, MongoExpression> getKeyExpressions() {
        return keyExpressions;
    }

    /**
     * @return The output field names, in spec order.
     */
    public String[] getFields() {
        return fields;
    }

    /**
     * @return The accumulator of each output field.
     */
    public MongoAccumulator[] getAccumulators() {
        return accumulators;
    }

    /**
     * @return The input expression of each output field; null for $count.
     */
    public MongoExpression[] getExpressions() {
        return expressions;
    }

    /**
     * @return The sortBy of each $top/$bottom field by field index, or null when there is none.
     */
    public Map<Integer, BsonDocument> getTopBottomSortBy() {
        return topBottomSortBy;
    }
}
