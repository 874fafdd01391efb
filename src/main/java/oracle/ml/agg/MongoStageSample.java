package oracle.ml.agg;

import java.math.BigDecimal;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The $sample stage: {@code {size: n}} picks n documents at random; {@code {probability: p}}, with
 * p between 0 and 1, keeps each document with that probability.
 */
public class MongoStageSample extends PipelineStage {

    private BsonValue size;
    private BigDecimal probability;

    public MongoStageSample(BsonValue spec) throws MongoSodaException {
        super(StageType.SAMPLE);
        if (!spec.isDocument() || spec.asDocument().size() != 1) {
            throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_DOC, MongoStageSpec.text(spec));
        }
        BsonDocument doc = spec.asDocument();
        size = doc.get("size");
        BsonValue p = doc.get("probability");
        if (size != null) {
            if (!size.isNumber() || !(size.asNumber().doubleValue() >= 0)) {
                throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_NUM, MongoStageSpec.text(size));
            }
        } else if (p != null) {
            if (!p.isNumber() || !(p.asNumber().doubleValue() > 0 && p.asNumber().doubleValue() < 1)) {
                throw new MongoSodaException(MongoMessage.RR_INVALID_PROBABILITY, MongoStageSpec.text(p));
            }
            // As a percentage, as the SQL sample clause takes it.
            probability = BigDecimal.valueOf(p.asNumber().doubleValue()).movePointRight(2);
        } else {
            throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_DOC, doc.toJson());
        }
    }

    /**
     * @return The number of documents, or null when a probability is given.
     */
    public BsonValue getSize() {
        return size;
    }

    /**
     * @return The probability as a percentage, or null when a size is given.
     */
    public BigDecimal getProbability() {
        return probability;
    }

    /**
     * @return True when the size is positive infinity, so no row limit applies.
     */
    public boolean isPositiveInfinite() {
        return size.isDouble() && size.asDouble().getValue() == Double.POSITIVE_INFINITY;
    }
}
