package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import org.bson.BsonValue;

/**
 * The $documents stage: an array, or an operator expression giving an array, of the documents
 * that start the pipeline.
 */
public class MongoStageDocuments extends PipelineStage {

    /**
     * The expression of the documents array.
     */
    final MongoExpression expression;

    public MongoStageDocuments(BsonValue spec) throws MongoSodaException {
        super(StageType.DOCUMENTS);
        if (!spec.isArray() && !(spec.isDocument() && !spec.asDocument().isEmpty()
            && spec.asDocument().getFirstKey().startsWith("$"))) {
            throw new MongoSodaException(MongoMessage.RR_DOCS_INVALID_EXPR, MongoStageSpec.text(spec));
        }
        expression = MongoExpression.createExpression(spec);
    }
}
