package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $replaceRoot stage ({@code {newRoot: expression}}) and the $replaceWith stage (the
 * expression itself): each document is replaced by the expression's value.
 */
public class MongoStageReplaceRoot extends PipelineStage {

    private final MongoExpression expression;

    public MongoStageReplaceRoot(BsonValue spec, boolean replaceWith) throws MongoSodaException {
        super(StageType.REPLACE_ROOT);
        BsonValue newRoot = spec;
        if (!replaceWith) {
            BsonDocument doc = MongoStageSpec.document(StageType.REPLACE_ROOT, spec);
            newRoot = doc.get("newRoot");
            if (newRoot == null) {
                throw new MongoSodaException(MongoMessage.RR_BAD_NEWROOT);
            }
            MongoStageSpec.allow(StageType.REPLACE_ROOT, doc, "newRoot");
        }
        expression = MongoExpression.createExpression(newRoot);
    }

    /**
     * @return The expression of the new root.
     */
    public MongoExpression getExpression() {
        return expression;
    }
}
