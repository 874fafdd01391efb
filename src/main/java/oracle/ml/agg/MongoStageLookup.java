package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $lookup stage: joins the documents of collection {@code from} (after the optional
 * {@code pipeline}) whose {@code foreignField} equals the local {@code localField}, into the array
 * field {@code as}. {@code joinHint} is the hint of the join's select.
 */
public class MongoStageLookup extends PipelineStage {

    private final String from;
    private final String[] localField;
    private final String[] foreignField;
    private final String[] as;
    private PipelineStage pipeline;
    private final BsonValue joinHint;

    public MongoStageLookup(BsonValue spec) throws MongoSodaException {
        super(StageType.LOOKUP);
        BsonDocument doc = MongoStageSpec.document(StageType.LOOKUP, spec);
        if (doc.containsKey("let")) {
            throw new MongoSodaException(MongoMessage.RR_LET_NOT_SUPPORTED, StageType.LOOKUP.getName());
        }
        MongoStageSpec.allow(StageType.LOOKUP, doc, "from", "localField", "foreignField", "as", "pipeline", "joinHint");
        from = MongoStageSpec.string(StageType.LOOKUP, doc, "from");
        localField = MongoStageSpec.steps(MongoStageSpec.string(StageType.LOOKUP, doc, "localField"));
        foreignField = MongoStageSpec.steps(MongoStageSpec.string(StageType.LOOKUP, doc, "foreignField"));
        as = MongoStageSpec.steps(MongoStageSpec.string(StageType.LOOKUP, doc, "as"));
        joinHint = doc.get("joinHint");
        if (from == null) {
            throw MongoStageSpec.missing(StageType.LOOKUP, "from");
        }
        if (as == null) {
            throw MongoStageSpec.missing(StageType.LOOKUP, "as");
        }
        // localField and foreignField come together.
        if (localField == null && foreignField != null) {
            throw MongoStageSpec.missing(StageType.LOOKUP, "localField");
        }
        if (foreignField == null && localField != null) {
            throw MongoStageSpec.missing(StageType.LOOKUP, "foreignField");
        }
        BsonValue stages = doc.get("pipeline");
        if (stages != null) {
            if (!stages.isArray()) {
                throw MongoStageSpec.invalid(StageType.LOOKUP, "pipeline");
            }
            pipeline = PipelineStage.parse(stages.asArray());
        }
    }

    public String getFrom() {
        return from;
    }

    /**
     * @return The steps of localField, or null when not given.
     */
    public String[] getLocalField() {
        return localField;
    }

    /**
     * @return The steps of foreignField, or null when not given.
     */
    public String[] getForeignField() {
        return foreignField;
    }

    /**
     * @return The steps of the output array field.
     */
    public String[] getAs() {
        return as;
    }

    /**
     * @return The first stage of the sub-pipeline, or null.
     */
    public PipelineStage getPipeline() {
        return pipeline;
    }

    /**
     * @return The hint for the join's select, or null.
     */
    public BsonValue getJoinHint() {
        return joinHint;
    }
}
