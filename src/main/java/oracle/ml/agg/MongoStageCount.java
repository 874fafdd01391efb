package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import org.bson.BsonValue;

/**
 * The $count stage: the name of the field that holds the count.
 */
public class MongoStageCount extends PipelineStage {

    private final String field;

    public MongoStageCount(BsonValue spec) throws MongoSodaException {
        super(StageType.COUNT);
        // A non-empty name that neither starts with '$' nor contains '.'.
        if (!spec.isString() || spec.asString().getValue().isEmpty()
            || spec.asString().getValue().startsWith("$") || spec.asString().getValue().contains(".")) {
            throw new MongoSodaException(MongoMessage.RR_BAD_COUNT, MongoStageSpec.text(spec));
        }
        field = spec.asString().getValue();
    }

    public String getField() {
        return field;
    }
}
