package oracle.ml.agg;

import java.util.ArrayList;
import java.util.List;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $facet stage: output field names, each with the sub-pipeline whose results it holds.
 */
public class MongoStageFacet extends PipelineStage {

    private final List<String> objectNames = new ArrayList<>();
    private final List<PipelineStage> pipelines = new ArrayList<>();

    public MongoStageFacet(BsonValue spec) throws MongoSodaException {
        super(StageType.FACET);
        BsonDocument doc = MongoStageSpec.document(StageType.FACET, spec);
        if (doc.isEmpty()) {
            throw new MongoSodaException(MongoMessage.RR_FACET_EMPTY_OBJECT);
        }
        for (String name : doc.keySet()) {
            if (!doc.get(name).isArray()) {
                throw MongoStageSpec.invalid(StageType.FACET, name);
            }
            objectNames.add(name);
            pipelines.add(PipelineStage.parse(doc.get(name).asArray()));
        }
    }

    /**
     * @return The output field names, in spec order.
     */
    public List<String> getObjectNames() {
        return objectNames;
    }

    /**
     * @return The first stage of each sub-pipeline (null when empty), in the order of the names.
     */
    public List<PipelineStage> getPipelines() {
        return pipelines;
    }
}
