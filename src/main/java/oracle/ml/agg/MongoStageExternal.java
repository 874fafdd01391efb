package oracle.ml.agg;

import oracle.ml.MongoSodaException;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * The $external stage: JSON documents read from external files at {@code location} (a file of a
 * {@code directory}, or a URL), with an optional {@code credential} and JSON {@code path}.
 */
public class MongoStageExternal extends PipelineStage {

    private final BsonString directory;
    private final BsonString credential;
    private final BsonString path;
    private final BsonString location;

    public MongoStageExternal(BsonValue spec) throws MongoSodaException {
        super(StageType.EXTERNAL);
        BsonDocument doc = MongoStageSpec.document(StageType.EXTERNAL, spec);
        MongoStageSpec.allow(StageType.EXTERNAL, doc, "directory", "credential", "path", "location");
        directory = string(doc, "directory");
        credential = string(doc, "credential");
        path = string(doc, "path");
        location = string(doc, "location");
        if (location == null) {
            throw MongoStageSpec.missing(StageType.EXTERNAL, "location");
        }
    }

    private static BsonString string(BsonDocument doc, String key) throws MongoSodaException {
        String value = MongoStageSpec.string(StageType.EXTERNAL, doc, key);
        return value == null ? null : new BsonString(value);
    }

    public BsonString getDirectory() {
        return directory;
    }

    public BsonString getCredential() {
        return credential;
    }

    public BsonString getPath() {
        return path;
    }

    public BsonString getLocation() {
        return location;
    }
}
