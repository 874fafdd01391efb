package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * One stage of an aggregation pipeline. A parsed pipeline is a chain: {@linkplain #getPreceding()}
 * of a stage is the stage that follows it, so the walk from the first stage visits the stages in
 * pipeline order.
 */
public abstract class PipelineStage {

    /**
     * The stage operators, each with its '$' name.
     */
    public enum StageType {
        COUNT("$count"),
        LIMIT("$limit"),
        GROUP("$group"),
        SKIP("$skip"),
        MATCH("$match"),
        SORT("$sort"),
        PROJECT("$project"),
        ADD_FIELDS("$addFields"),
        UNSET("$unset"),
        LOOKUP("$lookup"),
        REPLACE_ROOT("$replaceRoot"),
        UNWIND("$unwind"),
        FACET("$facet"),
        UNIONWITH("$unionWith"),
        BUCKET("$bucket"),
        SAMPLE("$sample"),
        SQL("$sql"),
        DOCUMENTS("$documents"),
        EXTERNAL("$external"),
        COLLSTATS("$collStats"),
        INDEXSTATS("$indexStats"),
        OUT("$out"),
        MERGE("$merge");

        private final String name;

        StageType(String name) {
            this.name = name;
        }

        /**
         * @return The stage operator, such as "$match".
         */
        public String getName() {
            return name;
        }
    }

    private final StageType stageType;

    /**
     * The 'hint' given beside the stage operator, or null.
     */
    private BsonValue hint;

    private PipelineStage preceding;

    private PipelineStage previous;

    protected PipelineStage(StageType stageType) {
        this.stageType = stageType;
    }

    public StageType getStageType() {
        return stageType;
    }

    /**
     * @return The next stage of the pipeline, or null for the last one.
     */
    public PipelineStage getPreceding() {
        return preceding;
    }

    /**
     * @return The stage before this one in the pipeline, or null for the first one.
     */
    public PipelineStage getPrevious() {
        return previous;
    }

    public BsonValue getHint() {
        return hint;
    }

    /**
     * Parses a pipeline into a chain of stages.
     * @param pipeline Array of stage documents.
     * @return The first stage, or null for an empty pipeline.
     */
    public static PipelineStage parse(BsonArray pipeline) throws MongoSodaException {
        PipelineStage first = null;
        PipelineStage last = null;
        for (BsonValue value : pipeline) {
            PipelineStage stage = parseStage(value);
            if (last == null) {
                first = stage;
            } else {
                last.preceding = stage;
                stage.previous = last;
            }
            last = stage;
        }
        return first;
    }

    /**
     * Parses one stage document, {@code {$op: spec}} with an optional {@code hint} beside the
     * operator.
     */
    public static PipelineStage parseStage(BsonValue value) throws MongoSodaException {
        if (!value.isDocument()) {
            throw new MongoSodaException(MongoMessage.RR_STAGE_NOT_OBJECT);
        }
        BsonDocument doc = value.asDocument();
        BsonValue hint = doc.get("hint");
        if (doc.size() != (hint == null ? 1 : 2)) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_STAGE, doc.toJson());
        }
        String op = null;
        for (String key : doc.keySet()) {
            if (!key.equals("hint")) {
                op = key;
            }
        }
        BsonValue spec = doc.get(op);
        PipelineStage stage;
        switch (op) {
            case "$match": stage = new MongoStageMatch(spec); break;
            case "$sort": stage = new MongoStageSort(spec); break;
            case "$limit": stage = new MongoStageLimit(spec); break;
            case "$skip": stage = new MongoStageSkip(spec); break;
            case "$count": stage = new MongoStageCount(spec); break;
            case "$group": stage = new MongoStageGroup(spec); break;
            case "$bucket": stage = new MongoStageBucket(spec); break;
            case "$project": stage = new MongoStageProject(StageType.PROJECT, spec); break;
            case "$addFields":
            case "$set": stage = new MongoStageProject(StageType.ADD_FIELDS, spec); break;
            case "$unset": stage = new MongoStageProject(StageType.UNSET, spec); break;
            case "$lookup": stage = new MongoStageLookup(spec); break;
            case "$replaceRoot": stage = new MongoStageReplaceRoot(spec, false); break;
            case "$replaceWith": stage = new MongoStageReplaceRoot(spec, true); break;
            case "$unwind": stage = new MongoStageUnwind(spec); break;
            case "$facet": stage = new MongoStageFacet(spec); break;
            case "$unionWith": stage = new MongoStageUnionWith(spec); break;
            case "$sample": stage = new MongoStageSample(spec); break;
            case "$sql": stage = new MongoStageSQL(spec); break;
            case "$documents": stage = new MongoStageDocuments(spec); break;
            case "$external": stage = new MongoStageExternal(spec); break;
            case "$collStats": stage = new MongoStageCollStats(spec); break;
            case "$indexStats": stage = new MongoStageIndexStats(spec); break;
            case "$out": stage = new MongoStageOut(spec); break;
            case "$merge": stage = new MongoStageMerge(spec); break;
            default:
                throw new MongoSodaException(MongoMessage.RR_INVALID_AGGR_STAGE, op);
        }
        stage.hint = hint;
        return stage;
    }
}
