/*
 * Checks and holds the options of a $collStats stage, raising a MongoSodaException for any key,
 * type or value it does not accept; the getters then return the checked values, with defaults for
 * options left out.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $collStats stage: {@code storageStats: {scale}} asks for storage sizes divided by the scale;
 * {@code analyzeTable: true} gathers table statistics first, over {@code sample} percent of the
 * rows.
 */
public class MongoStageCollStats extends PipelineStage {

    /**
     * Defaults when an option is not given: no storage sizes, a scale of 1, no analyze, and a
     * sample of all rows (100 percent).
     */
    private boolean storageStatsRequired;
    private int scale = 1;
    private boolean analyzeTable;
    private int sample = 100;

    public MongoStageCollStats(BsonValue spec) throws MongoSodaException {
        super(StageType.COLLSTATS);
        BsonDocument doc = MongoStageSpec.document(StageType.COLLSTATS, spec);
        // Only the three top-level keys are accepted; the first other key is named in the error.
        for (String key : doc.keySet()) {
            if (!key.equals("storageStats") && !key.equals("analyzeTable") && !key.equals("sample")) {
                throw new MongoSodaException(MongoMessage.RR_NOT_SUP_STAGE_COLLST, key);
            }
        }
        BsonValue storageStats = doc.get("storageStats");
        if (storageStats != null) {
            storageStatsRequired = true;
            BsonDocument stats = MongoStageSpec.document(StageType.COLLSTATS, storageStats);
            MongoStageSpec.allow(StageType.COLLSTATS, stats, "scale");
            BsonValue value = stats.get("scale");
            if (value != null) {
                if (!value.isNumber()) {
                    throw new MongoSodaException(MongoMessage.RR_INVALID_SCALE_TYPE, MongoStageSpec.text(value));
                }
                // Any number of at least 1 passes, then intValue truncates it, so a scale of
                // 1024.7 becomes 1024, while 0.5 is refused.
                if (value.asNumber().doubleValue() < 1) {
                    throw new MongoSodaException(MongoMessage.RR_INVALID_SCALE_VALUE, MongoStageSpec.text(value));
                }
                scale = value.asNumber().intValue();
            }
        }
        BsonValue analyze = doc.get("analyzeTable");
        if (analyze != null) {
            if (!analyze.isBoolean()) {
                throw new MongoSodaException(MongoMessage.RR_INVALID_ANALYZE_TAB, MongoStageSpec.text(analyze));
            }
            analyzeTable = analyze.asBoolean().getValue();
        }
        // This is read after analyzeTable, so sample is accepted only beside analyzeTable: true;
        // when analyzeTable is false or missing, it raises RR_SAMPLE_NO_ANALIZE.
        BsonValue percent = doc.get("sample");
        if (percent != null) {
            if (!analyzeTable) {
                throw new MongoSodaException(MongoMessage.RR_SAMPLE_NO_ANALIZE);
            }
            // The percent must lie between 1 and 100 inclusive and is then truncated, so 50.9
            // gives 50.
            if (!percent.isNumber() || percent.asNumber().doubleValue() < 1
                || percent.asNumber().doubleValue() > 100) {
                throw MongoStageSpec.invalid(StageType.COLLSTATS, "sample");
            }
            sample = percent.asNumber().intValue();
        }
    }

    public boolean isStorageStatsRequired() {
        return storageStatsRequired;
    }

    public int getScale() {
        return scale;
    }

    public boolean getAnalyzeTable() {
        return analyzeTable;
    }

    public int getSample() {
        return sample;
    }
}
