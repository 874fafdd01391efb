package oracle.ml.agg;

/**
 * Where a pipeline writes its result: a $out collection filled through a temporary collection,
 * or a $merge collection with its match modes.
 */
public class OutputOptions {

    private String outputCollection;
    private String temporaryOutputCollection;
    private String mergeCollection;
    private MongoStageMerge.WhenMatchType whenMatched;
    private MongoStageMerge.WhenNotMatchType whenNotMatched;

    public OutputOptions(MongoStageOut stage, String temporaryOutputCollection) {
        this.outputCollection = stage.getCollection();
        this.temporaryOutputCollection = temporaryOutputCollection;
    }

    public OutputOptions(MongoStageMerge stage) {
        this.mergeCollection = stage.getCollection();
        this.whenMatched = stage.getWhenMatched();
        this.whenNotMatched = stage.getWhenNotMatched();
    }

    public String getOutputCollection() {
        return outputCollection;
    }

    public String getTemporaryOutputCollection() {
        return temporaryOutputCollection;
    }

    /**
     * @return The $merge target, or null for a $out.
     */
    public String getMergeCollection() {
        return mergeCollection;
    }

    public MongoStageMerge.WhenMatchType getWhenMatchedMergeOption() {
        return whenMatched;
    }

    public MongoStageMerge.WhenNotMatchType getWhenNotMatchedMergeOption() {
        return whenNotMatched;
    }
}
