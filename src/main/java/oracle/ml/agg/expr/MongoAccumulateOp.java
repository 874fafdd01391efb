/*
 * Wraps one accumulator of a group stage as an expression node, keeping the accumulator, the op
 * name and a single child expression parsed from the accumulator's argument.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoStageGroup;

import org.bson.BsonValue;

public class MongoAccumulateOp extends MongoExpression {

	private MongoExpression expr;
	private MongoExpression exprs[] = null;
	private MongoStageGroup.MongoAccumulator accumulator;

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.ACCUMULATE_OP;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		if (exprs != null)
			return exprs;

		// When exprs is unset, the single parsed argument is returned as a one-element array.
		return new MongoExpression[] { expr };
	}

	public MongoStageGroup.MongoAccumulator getAccumulator() {
		return accumulator;
	}

	MongoAccumulateOp(String op, MongoStageGroup.MongoAccumulator acc, BsonValue value) throws MongoSodaException {
		this.opName = op;
		// The accumulator's enum position serves as the op type.
		this.opType = acc.ordinal();
		this.accumulator = acc;
		this.expr = createExpression(value);
	}
}
