package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * The $bucket stage: documents grouped by the bucket of their {@code groupBy} value among the
 * ascending {@code boundaries}, with the {@code default} bucket for values outside them, and the
 * {@code output} fields accumulated as in $group (by default {@code count: {$sum: 1}}).
 */
public class MongoStageBucket extends PipelineStage {

    private final BsonArray boundaries;
    private final BsonValue defaultValue;
    /**
     * The grouping by groupBy with the output fields, which supplies the group getters.
     */
    private final MongoStageGroup group;

    public MongoStageBucket(BsonValue spec) throws MongoSodaException {
        super(StageType.BUCKET);
        BsonDocument doc = MongoStageSpec.document(StageType.BUCKET, spec);
        MongoStageSpec.allow(StageType.BUCKET, doc, "groupBy", "boundaries", "default", "output");
        BsonValue groupBy = doc.get("groupBy");
        if (groupBy == null) {
            throw new MongoSodaException(MongoMessage.RR_NO_GROUPBY_FIELD_SET);
        }
        // A path or an operator.
        if (!(groupBy.isString() && groupBy.asString().getValue().startsWith("$")
            || groupBy.isDocument() && groupBy.asDocument().size() == 1
            && groupBy.asDocument().getFirstKey().startsWith("$"))) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_GROUPBY_EXPR, MongoStageSpec.text(groupBy));
        }
        BsonValue bounds = doc.get("boundaries");
        if (bounds == null || !bounds.isArray()) {
            throw new MongoSodaException(MongoMessage.RR_BOUNDARIES_IS_NULL);
        }
        boundaries = bounds.asArray();
        if (boundaries.size() < 2) {
            throw new MongoSodaException(MongoMessage.RR_BOUNDARIES_SIZE_LESS);
        }
        for (int i = 1; i < boundaries.size(); i++) {
            if (!sameType(boundaries.get(0), boundaries.get(i))) {
                throw new MongoSodaException(MongoMessage.RR_BOUNDARIES_MULT_TYPE);
            }
            if (compare(boundaries.get(i - 1), boundaries.get(i)) >= 0) {
                throw new MongoSodaException(MongoMessage.RR_BOUNDARIES_ASC_ORDER);
            }
        }
        defaultValue = doc.get("default");
        // A default of the boundaries' type must lie outside them.
        if (defaultValue != null && sameType(defaultValue, boundaries.get(0))
            && compare(defaultValue, boundaries.get(0)) >= 0
            && compare(defaultValue, boundaries.get(boundaries.size() - 1)) < 0) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_DEFAULT_VAL, MongoStageSpec.text(defaultValue));
        }
        BsonDocument groupSpec = new BsonDocument("_id", groupBy);
        BsonValue output = doc.get("output");
        if (output == null) {
            groupSpec.put("count", new BsonDocument("$sum", new BsonInt32(1)));
        } else {
            if (!output.isDocument()) {
                throw MongoStageSpec.invalid(StageType.BUCKET, "output");
            }
            if (output.asDocument().containsKey("_id")) {
                throw new MongoSodaException(MongoMessage.RR_OUTPUT_CONTAIN_ID);
            }
            groupSpec.putAll(output.asDocument());
        }
        group = new MongoStageGroup(groupSpec);
    }

    private static boolean sameType(BsonValue a, BsonValue b) {
        return a.isNumber() && b.isNumber() || a.getBsonType() == b.getBsonType();
    }

    /**
     * Orders numbers, strings and dates; a value of another type counts as the lesser.
     */
    private static int compare(BsonValue a, BsonValue b) {
        if (a.isNumber()) {
            return Double.compare(a.asNumber().doubleValue(), b.asNumber().doubleValue());
        }
        if (a.isString()) {
            return a.asString().getValue().compareTo(b.asString().getValue());
        }
        if (a.isDateTime()) {
            return Long.compare(a.asDateTime().getValue(), b.asDateTime().getValue());
        }
        return -1;
    }

    public BsonArray getBoundaries() {
        return boundaries;
    }

    /**
     * @return The default bucket, or null when not given.
     */
    public BsonValue getDefault() {
        return defaultValue;
    }

    public MongoExpression getKeyExpression() {
        return group.getKeyExpression();
    }

    public String[] getFields() {
        return group.getFields();
    }

    public MongoStageGroup.MongoAccumulator[] getAccumulators() {
        return group.getAccumulators();
    }

    public MongoExpression[] getExpressions() {
        return group.getExpressions();
    }

    public Map<Integer, BsonDocument> getTopBottomSortBy() {
        return group.getTopBottomSortBy();
    }
}
