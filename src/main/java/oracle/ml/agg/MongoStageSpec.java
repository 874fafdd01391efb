package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Reading helpers shared by the stage classes while they parse their specs.
 */
final class MongoStageSpec {

    private MongoStageSpec() {
    }

    /**
     * @return RR_INVALID_STAGE_OPTION naming the stage and the option (or the whole spec).
     */
    static MongoSodaException invalid(PipelineStage.StageType type, Object option) {
        return new MongoSodaException(MongoMessage.RR_INVALID_STAGE_OPTION, type.getName(),
            option instanceof BsonValue ? text((BsonValue) option) : option);
    }

    /**
     * @return The value as JSON text, for messages.
     */
    static String text(BsonValue value) {
        // The value is written as the field of a one-field document, which is then cut away.
        String json = new BsonDocument("v", value).toJson();
        return json.substring(json.indexOf(':') + 2, json.length() - 1);
    }

    /**
     * @return RR_MISSING_FIELD_STAGE naming the stage and the missing field.
     */
    static MongoSodaException missing(PipelineStage.StageType type, String field) {
        return new MongoSodaException(MongoMessage.RR_MISSING_FIELD_STAGE, type.getName(), field);
    }

    /**
     * @return The spec as a document; any other value is an invalid option.
     */
    static BsonDocument document(PipelineStage.StageType type, BsonValue spec) throws MongoSodaException {
        if (!spec.isDocument()) {
            throw invalid(type, spec);
        }
        return spec.asDocument();
    }

    /**
     * Rejects any key of the spec that is not among the given names.
     */
    static void allow(PipelineStage.StageType type, BsonDocument spec, String... names) throws MongoSodaException {
        for (String key : spec.keySet()) {
            if (!java.util.Arrays.asList(names).contains(key)) {
                throw invalid(type, key);
            }
        }
    }

    /**
     * @return The string at key, or null when the key is absent.
     */
    static String string(PipelineStage.StageType type, BsonDocument spec, String key) throws MongoSodaException {
        BsonValue value = spec.get(key);
        if (value == null) {
            return null;
        }
        if (!value.isString()) {
            throw invalid(type, key);
        }
        return value.asString().getValue();
    }

    /**
     * @return The dot-separated steps of a field path, or null for null.
     */
    static String[] steps(String path) {
        return path == null ? null : path.split("\\.", -1);
    }
}
