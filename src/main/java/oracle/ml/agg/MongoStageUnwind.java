/*
 * Parses a $unwind spec, given either as a bare "$path" string or as a document with a required
 * path, an optional includeArrayIndex string and an optional preserveNullAndEmptyArrays boolean.
 * Keys that are not listed are rejected in the document form. Both forms end at the same path
 * check, which needs a '$' followed by at least one character, and the rest of the path is split
 * on dots into steps.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $unwind stage: {@code "$path"}, or {@code {path, includeArrayIndex,
 * preserveNullAndEmptyArrays}}.
 */
public class MongoStageUnwind extends PipelineStage {

    private final String[] path;
    private String includeArrayIndex;
    /**
     * Stays false unless the document form sets it.
     */
    private boolean preserveNullAndEmptyArrays;

    public MongoStageUnwind(BsonValue spec) throws MongoSodaException {
        super(StageType.UNWIND);
        // In the string form the spec itself is the path, and the document branch replaces it with
        // the path field.
        BsonValue pathValue = spec;
        if (spec.isDocument()) {
            BsonDocument doc = spec.asDocument();
            MongoStageSpec.allow(StageType.UNWIND, doc, "path", "includeArrayIndex", "preserveNullAndEmptyArrays");
            pathValue = doc.get("path");
            if (pathValue == null) {
                throw MongoStageSpec.missing(StageType.UNWIND, "path");
            }
            BsonValue index = doc.get("includeArrayIndex");
            if (index != null) {
                if (!index.isString()) {
                    throw new MongoSodaException(MongoMessage.RR_UNW_FIELD_NOT_STR, "includeArrayIndex");
                }
                includeArrayIndex = index.asString().getValue();
            }
            BsonValue preserve = doc.get("preserveNullAndEmptyArrays");
            if (preserve != null) {
                if (!preserve.isBoolean()) {
                    throw new MongoSodaException(MongoMessage.RR_UNW_FIELD_NOT_BOOL, "preserveNullAndEmptyArrays");
                }
                preserveNullAndEmptyArrays = preserve.asBoolean().getValue();
            }
        }
        if (!pathValue.isString()) {
            throw new MongoSodaException(MongoMessage.RR_UNW_FIELD_NOT_STR, "path");
        }
        String text = pathValue.asString().getValue();
        // "$" alone, or "a.b" without the dollar, is rejected, while "$a.b" gives the steps [a,
        // b].
        if (!text.startsWith("$") || text.length() == 1) {
            throw MongoStageSpec.invalid(StageType.UNWIND, text);
        }
        // The split keeps empty steps, so "$a..b" gives [a, "", b] and "$a." ends with an empty
        // step.
        path = MongoStageSpec.steps(text.substring(1));
    }

    /**
     * @return The steps of the array's path, without the leading '$'.
     */
    public String[] getPath() {
        return path;
    }

    /**
     * @return The field that receives the element's index, or null.
     */
    public String getIncludeArrayIndex() {
        return includeArrayIndex;
    }

    public boolean getPreserveNullAndEmptyArrays() {
        return preserveNullAndEmptyArrays;
    }
}
