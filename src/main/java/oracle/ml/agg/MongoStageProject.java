package oracle.ml.agg;

import java.util.List;
import java.util.Map;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoObjectExpr;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $project, $addFields/$set and $unset stages. The projection is an object whose dotted keys
 * are nested: {@code {"a.b": 1}} becomes {@code {a: {b: true}}}. Inclusion and exclusion flags
 * are booleans; other values are computed fields. _id as a flag is kept out of the projection
 * and read through {@linkplain #removeKey()}.
 */
public class MongoStageProject extends PipelineStage {

    /**
     * INCLUDE keeps the listed fields and sets the computed ones, EXCLUDE removes the listed
     * fields, SET sets the listed fields and keeps all others.
     */
    public enum Mode {
        INCLUDE, EXCLUDE, SET
    }

    private Mode mode;
    private boolean removeKey;
    private final MongoObjectExpr projection;

    public MongoStageProject(StageType type, BsonValue spec) throws MongoSodaException {
        super(type);
        BsonDocument nested = new BsonDocument();
        if (type == StageType.UNSET) {
            mode = Mode.EXCLUDE;
            List<BsonValue> fields = spec.isArray() ? spec.asArray() : List.of(spec);
            if (fields.isEmpty()) {
                throw new MongoSodaException(MongoMessage.RR_BAD_UNSET);
            }
            for (BsonValue field : fields) {
                if (!field.isString()) {
                    throw new MongoSodaException(MongoMessage.RR_BAD_UNSET);
                }
                if (field.asString().getValue().equals("_id")) {
                    removeKey = true;
                } else {
                    put(nested, field.asString().getValue(), BsonBoolean.FALSE);
                }
            }
        } else {
            BsonDocument doc = MongoStageSpec.document(type, spec);
            if (doc.isEmpty()) {
                throw new MongoSodaException(MongoMessage.RR_EMPTY_PROJECT);
            }
            if (type == StageType.ADD_FIELDS) {
                mode = Mode.SET;
            }
            for (Map.Entry<String, BsonValue> e : doc.entrySet()) {
                BsonValue value = e.getValue();
                if (mode == Mode.SET) {
                    put(nested, e.getKey(), value);
                } else if (e.getKey().equals("_id") && (value.isBoolean() || value.isNumber())) {
                    removeKey = !isTrue(value);
                } else {
                    put(nested, e.getKey(), normalize(value));
                }
            }
            if (mode == null) {
                // Only _id was given.
                mode = removeKey ? Mode.EXCLUDE : Mode.INCLUDE;
            }
        }
        projection = new MongoObjectExpr(nested);
    }

    private static boolean isTrue(BsonValue flag) {
        return flag.isBoolean() ? flag.asBoolean().getValue() : flag.asNumber().doubleValue() != 0;
    }

    /**
     * @return True for a document that is a nested projection rather than an operator.
     */
    private static boolean isNested(BsonValue value) {
        return value.isDocument() && (value.asDocument().isEmpty() || !value.asDocument().getFirstKey().startsWith("$"));
    }

    /**
     * Turns the flags of a $project value into booleans and sets the mode they imply; a computed
     * value implies INCLUDE.
     */
    private BsonValue normalize(BsonValue value) throws MongoSodaException {
        Mode implied = Mode.INCLUDE;
        if (value.isBoolean() || value.isNumber()) {
            value = BsonBoolean.valueOf(isTrue(value));
            implied = isTrue(value) ? Mode.INCLUDE : Mode.EXCLUDE;
        } else if (isNested(value)) {
            if (value.asDocument().isEmpty()) {
                throw new MongoSodaException(MongoMessage.RR_BAD_NESTED_PROJECT);
            }
            BsonDocument result = new BsonDocument();
            for (Map.Entry<String, BsonValue> e : value.asDocument().entrySet()) {
                result.put(e.getKey(), normalize(e.getValue()));
            }
            return result;
        }
        if (mode != null && mode != implied) {
            throw new MongoSodaException(MongoMessage.RR_MIXED_PROJECT);
        }
        mode = implied;
        return value;
    }

    /**
     * Puts the value at the dotted path, creating and merging the nested documents on the way.
     */
    private static void put(BsonDocument target, String path, BsonValue value) throws MongoSodaException {
        if (path.endsWith(".")) {
            throw new MongoSodaException(MongoMessage.RR_DOT_IN_END_PATH_EXP, path);
        }
        if (path.isEmpty() || path.startsWith(".") || path.contains("..")) {
            throw new MongoSodaException(MongoMessage.RR_PROJ_PATH_EMPTY, path);
        }
        String[] steps = path.split("\\.");
        for (int i = 0; i < steps.length; i++) {
            BsonValue existing = target.get(steps[i]);
            if (i == steps.length - 1 && !isNested(value)) {
                if (existing != null) {
                    throw new MongoSodaException(MongoMessage.RR_PROJECT_CONFLICT, path);
                }
                target.put(steps[i], value);
                return;
            }
            if (existing == null) {
                existing = new BsonDocument();
                target.put(steps[i], existing);
            } else if (!isNested(existing)) {
                throw new MongoSodaException(MongoMessage.RR_PROJECT_CONFLICT, path);
            }
            target = existing.asDocument();
        }
        for (Map.Entry<String, BsonValue> e : value.asDocument().entrySet()) {
            put(target, e.getKey(), e.getValue());
        }
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * @return True when _id is removed.
     */
    public boolean removeKey() {
        return removeKey;
    }

    public MongoObjectExpr getProjection() {
        return projection;
    }
}
