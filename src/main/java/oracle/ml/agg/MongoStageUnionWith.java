package oracle.ml.agg;

import oracle.ml.MongoSodaException;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $unionWith stage: a collection name, or {@code {coll, pipeline}}.
 */
public class MongoStageUnionWith extends PipelineStage {

    private final String collection;
    private PipelineStage pipeline;

    public MongoStageUnionWith(BsonValue spec) throws MongoSodaException {
        super(StageType.UNIONWITH);
        if (spec.isString()) {
            collection = spec.asString().getValue();
            return;
        }
        BsonDocument doc = MongoStageSpec.document(StageType.UNIONWITH, spec);
        MongoStageSpec.allow(StageType.UNIONWITH, doc, "coll", "pipeline");
        collection = MongoStageSpec.string(StageType.UNIONWITH, doc, "coll");
        BsonValue stages = doc.get("pipeline");
        if (stages != null) {
            if (!stages.isArray()) {
                throw MongoStageSpec.invalid(StageType.UNIONWITH, "pipeline");
            }
            pipeline = PipelineStage.parse(stages.asArray());
        }
    }

    /**
     * @return The collection, or null when not given.
     */
    public String getCollection() {
        return collection;
    }

    /**
     * @return The first stage of the sub-pipeline, or null.
     */
    public PipelineStage getPipeline() {
        return pipeline;
    }
}
