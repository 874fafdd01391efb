package oracle.ml;

import java.io.Writer;

/**
 * Settings for {@link MongoSodaFilter#rewrite}.
 */
public final class FilterRewriteOptions {

  final boolean idRewrite;
  final Writer writer;

  private FilterRewriteOptions(boolean idRewrite, Writer writer) {
    this.idRewrite = idRewrite;
    this.writer = writer;
  }

  /**
   * Builds the options. An _id match becomes a key lookup only when idRewrite is set and the
   * collection is not a duality view, whose key column is not the one a key lookup reads.
   */
  public static final class Builder {
    private boolean idRewrite;
    private boolean dualityView;
    private Writer writer;

    /** Whether an _id equality may become a key lookup. */
    public Builder idRewrite(boolean idRewrite) {
      this.idRewrite = idRewrite;
      return this;
    }

    /** Whether the collection is a duality view. */
    public Builder isDualityView(boolean dualityView) {
      this.dualityView = dualityView;
      return this;
    }

    /** The database major release; the rewrites here are the same for every release. */
    public Builder dbMajorVersion(int dbMajorVersion) {
      return this;
    }

    /** The database compatible setting; the rewrites here are the same for every setting. */
    public Builder compatible(String compatible) {
      return this;
    }

    /** The request log that notes each rewrite, or null. */
    public Builder writer(Writer writer) {
      this.writer = writer;
      return this;
    }

    /** Returns the options. */
    public FilterRewriteOptions build() {
      return new FilterRewriteOptions(idRewrite && !dualityView, writer);
    }
  }
}
