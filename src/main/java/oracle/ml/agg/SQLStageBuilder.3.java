package oracle.ml.agg;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.util.ByteArray;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonString;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Builds a SQL statement out of pipeline stages, chaining the stages as
 * named subqueries of a WITH clause.
 */
public class SQLStageBuilder {
	private static String WITHPREFIX = "Q";
	private static String JSON_COLUMN_NAME = "DATA";

	private MongoSodaHandler handler;
	private StringBuilder sql;

	private MongoExpressionSqlTranslator expressionTranslator;

	private int queryCount;
	private List<StatementBinder> bindValues;
	private final boolean allowBinds;

	/**
	 * The reason is only set for a failed result.
	 */
	public static class AddStageResult {
		private boolean success;
		private String reason;

		public AddStageResult(boolean success, String reason) {
			super();
			this.success = success;
			this.reason = reason;
		}

		public boolean success() {
			return success;
		}

		public String getFailureReason() {
			return reason;
		}
	}

	/**
	 * Binds one value at the given running count of already-bound parameters and returns the
	 * updated count.
	 */
	public interface StatementBinder {
		int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler)
				throws SQLException, MongoSodaException;
	}

	private static final OracleJsonFactory FACTORY = new OracleJsonFactory();

	enum BindType {
		SQL, JSON
	};

	private static class ExpressionBind {

		BsonValue bindValue;
		BindType bindType;

		ExpressionBind(BsonValue bindValue, BindType bindType) {
			super();
			this.bindValue = bindValue;
			this.bindType = bindType;
		}
	}

	private AddStageResult appendGroupByExpressions(String[] fields, MongoStageGroup.MongoAccumulator[] accumulators,
			MongoExpression[] expressions, PipelineStage stage, MongoStageSort sort, int queryRef,
			Map<Integer, BsonDocument> sortByMap, Map<String, Integer> sortByReference,
			LinkedHashMap<String, MongoExpression> keys) throws MongoSodaException {
		AddStageResult result;

		boolean isFirstLastUsed = false;
		// expressions... each expression needs to be converted into a a column within
		// the inner select. This is
		// in the form of a bind variable for constants, true, false or a path expresion
		// evaluation otherwise.
		for (int i = 0; i < fields.length; i++) {
			// $count needs no input column. Its index is skipped, but the rest keep their
			// position, so ACC<i> always matches field i in appendAccumulator. For example,
			// [$count, $sum] emits only ACC1, and the outer select reads count(1) and
			// sum(...ACC1...).
			if (accumulators[i] != MongoStageGroup.MongoAccumulator.$count) {
				if (accumulators[i] == MongoStageGroup.MongoAccumulator.$first
						|| accumulators[i] == MongoStageGroup.MongoAccumulator.$last) {
					isFirstLastUsed = true;
				}
				sql.append(", ");

				result = appendExpression(expressions[i], 2, false, false, true);
				if (!result.success()) {
					return result;
				}
				sql.append(" as ").append("ACC").append(i);
			}
		}

		if (sortByReference != null) {
			// Only top/bottom will have defined the sortByReference hashmap
			int count = 0;
			// This comma separates the T columns from the previous select-list entry. The count
			// check below keeps a comma from trailing after the last T column.
			sql.append(",");
			for (Map.Entry<String, Integer> sortBy : sortByReference.entrySet()) {
				String sortKey = sortBy.getKey();
				int referenceNum = sortBy.getValue();
				MongoExpression expr = new MongoPathExpr("$" + sortKey);

				appendNewline(2);

				sql.append("json_value(");
				appendNewline(3);

				sql.append("coalesce(");
				appendNewline(4);

				appendExpression(expr, -1, false);
				sql.append(",");
				appendNewline(4);
				// Indicate that null is LESSER THAN all other values, but NOT lesser than a
				// missing value
				sql.append("json('null')");
				appendNewline(3);

				sql.append("),");
				appendNewline(3);
				sql.append("'$' returning any ora_rawcompare");
				appendNewline(2);
				sql.append(") T").append(referenceNum);

				count++;
				if (count != sortByReference.size()) {
					sql.append(",");
				}
			}
		}
		String[] sortDirections = null;
		if (isFirstLastUsed) {
			sql.append(",");
			if (sort != null) {
				BsonDocument sortSpec = sort.getSortSpec();
				sortDirections = new String[sortSpec.size()];
				int i = 0;
				for (Map.Entry<String, BsonValue> entry : sortSpec.entrySet()) {
					String sortKey = entry.getKey();
					int sortDir = sortSpec.get(sortKey).asNumber().intValue();
					MongoExpression expr = new MongoPathExpr("$" + sortKey);

					// Only 1 means ascending; any other number, such as -1, sorts descending.
					if (sortDir == 1)
						sortDirections[i] = "asc";
					else
						sortDirections[i] = "desc";
					appendNewline(2);

					sql.append("json_value(");
					appendNewline(3);
					appendExpression(expr, -1, false);
					sql.append(", '$' returning any ora_rawcompare");
					appendNewline(2);
					sql.append(") K").append(++i);
					if (i != sortSpec.size()) {
						sql.append(",");
					}
				}
			} else {
				// With no preceding sort, rownum becomes the only ordering key. $first and $last
				// then follow the order in which rows reach this query, and appendAccumulator
				// falls back to "K1 asc".
				appendNewline(2);
				sql.append("rownum K1");
			}
		}

		// This closes the inner select over the referenced query and opens the outer select, which
		// builds one document per group from the KEY, ACC, K and T columns.
		appendFromClause(1, queryRef);

		appendEndQuery(true);

		appendBeginQuery();
		appendNewline(1);

		sql.append("select ");
		appendHint(stage.getHint());
		sql.append("json {");
		appendNewline(2);

		// Keys are read in LinkedHashMap order, which is the order appendKeyExpression numbered
		// them. Key name n is therefore paired with column KEYn.
		if (keys != null) {
			sql.append("'_id' : {");
			int keyCount = 0;
			for (Map.Entry<String, MongoExpression> entry : keys.entrySet()) {
				if (keyCount != 0)
					sql.append(", ");
				appendStringBindVariable(entry.getKey());
				sql.append(" value ").append("\"KEY").append(keyCount++).append("\"");
			}
			sql.append("}");
		} else {
			// With a single key every row in a group shares KEY0, so any_value yields that key.
			sql.append("'_id' : any_value(\"KEY0\")");
		}
		for (int i = 0; i < fields.length; i++) {
			sql.append(", ");
			appendNewline(2);
			appendStringBindVariable(fields[i]);
			sql.append(" value ");

			result =
					appendAccumulator(accumulators[i], i, sortDirections, sortByReference,
							sortByMap != null ? sortByMap.get(i) : null);
			if (!result.success()) {
				return result;
			}
		}
		appendNewline(1);
		sql.append("}");
		appendFromClause(1);
		appendNewline(1);

		return success();

	}

	private AddStageResult addStageBucket(MongoStageBucket stage, int queryRef) throws MongoSodaException {
		MongoExpression key = stage.getKeyExpression();
		MongoExpression[] expressions = stage.getExpressions();
		BsonArray boundaries = stage.getBoundaries();
		BsonValue defaultVal = stage.getDefault();
		String[] fields = stage.getFields();
		MongoStageGroup.MongoAccumulator[] accumulators = stage.getAccumulators();
		Map<Integer, BsonDocument> sortByMap = stage.getTopBottomSortBy();
		Map<String, Integer> sortByReference = null;
		if (sortByMap != null) {
			sortByReference = new LinkedHashMap<String, Integer>(sortByMap.size());
		}

		MongoStageSort sort = getPreviousSortStage(stage);
		// The first stage opens the WITH clause, and later stages add further named subqueries Q1,
		// Q2, and so on.
		if (queryCount == 0) {
			sql.append("with \n");
		} else {
			sql.append(", \n");
		}
		sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");

		appendId("KEY0");
		sql.append(", ");
		appendId(JSON_COLUMN_NAME);
		sql.append(") as (");
		appendNewline(1);
		sql.append("select");
		appendHint(stage.getHint());
		appendNewline(2);
		AddStageResult result2 = appendExpression(key, 3, false);
		appendNewline(2);
		sql.append(" as \"KEY0\", ");
		if (!result2.success()) {
			return result2;
		}
		appendId(JSON_COLUMN_NAME);
		appendFromClause(1, queryRef);
		appendNewline(-1);
		sql.append("),");

		appendNewline(-1);

		appendGroupByColumnNames(accumulators, sort, sortByMap, sortByReference, 1);

		sql.append("select");
		appendHint(stage.getHint());
		appendNewline(2);
		sql.append("case");
		// N boundaries give N-1 buckets. Each bucket is labelled with its lower bound and includes
		// that bound. For example, [0, 10, 20] puts 5 in bucket 0 and 15 in bucket 10. A key of 20
		// or more matches no branch.
		for (int i = 0; i < boundaries.size() - 1; i++) {
			appendNewline(3);
			sql.append("when \"KEY0\" >= ");
			appendBindVariable(boundaries.get(i));
			sql.append(" and \"KEY0\" < ");
			appendBindVariable(boundaries.get(i + 1));
			sql.append(" then ");
			appendBindVariable(boundaries.get(i));
		}
		// With no default, an unmatched key becomes SQL null, and all unmatched rows form one null
		// group.
		if (defaultVal != null) {
			appendNewline(3);
			sql.append("else ");
			appendBindVariable(defaultVal);
			sql.append(" ");
		}
		appendNewline(2);
		sql.append("end as \"KEY0\"");
		result2 =
				appendGroupByExpressions(fields, accumulators, expressions, stage, sort, queryCount - 1, sortByMap,
						sortByReference, null);
		if (!result2.success()) {
			return result2;
		}
		sql.append("group by ");
		appendId("KEY0");
		appendEndQuery(true);

		return success();
	}

	private AddStageResult addStageGroup(MongoStageGroup stage, int queryRef) throws MongoSodaException {
		AddStageResult result;
		MongoExpression[] expressions = stage.getExpressions();
		String[] fields = stage.getFields();
		MongoStageGroup.MongoAccumulator[] accumulators = stage.getAccumulators();
		Map<Integer, BsonDocument> sortByMap = stage.getTopBottomSortBy();
		Map<String, Integer> sortByReference = null;
		if (sortByMap != null) {
			sortByReference = new LinkedHashMap<String, Integer>(sortByMap.size());
		}

		MongoStageSort sort = getPreviousSortStage(stage);
		if (queryCount == 0) {
			sql.append("with \n");
		} else {
			sql.append(", \n");
		}

		MongoExpression key = stage.getKeyExpression();

		LinkedHashMap<String, MongoExpression> keys = stage.getKeyExpressions();
		int keyCount = 0;

		appendGroupByColumnNames(accumulators, sort, sortByMap, sortByReference, keys == null ? 1 : keys.size());
		sql.append("select");
		appendHint(stage.getHint());
		appendNewline(2);
		if (keys != null) {
			for (Map.Entry<String, MongoExpression> entry : keys.entrySet()) {
				result = appendKeyExpression(keyCount++, entry.getValue());
				if (!result.success()) {
					return result;
				}
			}
		} else {
			result = appendKeyExpression(keyCount++, key);
			if (!result.success()) {
				return result;
			}
		}

		result = appendGroupByExpressions(fields, accumulators, expressions, stage, sort, queryRef, sortByMap, sortByReference, keys);
		if (!result.success()) {
			return result;
		}
		sql.append("group by ");
		for (int i = 0; i < keyCount; i++) {
			if (i != 0)
				sql.append(", ");
			appendId("KEY" + i);
		}
		appendEndQuery(true);

		return success();

	}

	private AddStageResult appendKeyExpression(int keyCount, MongoExpression expr) throws MongoSodaException {
		AddStageResult result;
		if (keyCount != 0)
			sql.append(",");

		// A missing path gives SQL null ("null on empty"). Coalesce turns that into JSON null, so
		// documents with a null key and documents with no key fall into the same group.
		sql.append("coalesce(");
		appendNewline(3);

		result = appendExpression(expr, 3, false);

		sql.append(",");
		appendNewline(3);
		// Indicate that null is LESSER THAN all other values, but NOT lesser than a
		// missing value
		sql.append("json('null')");
		appendNewline(2);

		sql.append(") as \"KEY").append(keyCount).append("\"");
		return result;
	}

	private AddStageResult appendAccumulator(MongoStageGroup.MongoAccumulator acc, int column, String[] sortDirections,
			Map<String, Integer> sortByReference, BsonDocument sortSpec) throws MongoSodaException {

		switch (acc) {
		case $count:
			sql.append("count(1)");
			break;
		case $sum:
			sql.append("sum(");
			// Non-numeric values count as 0, so a group with no numbers sums to 0 rather than
			// null.
			appendZeroWhenNotNumber(column);
			sql.append(")");
			break;
		case $avg:
			sql.append("avg(");
			// Non-numeric values become SQL null, which avg and the stddev functions ignore.
			appendNullWhenNotNumber(column);
			sql.append(")");
			break;
		case $max:
			sql.append("max(");
			// JSON null is turned into SQL null so that max and min skip it instead of comparing
			// it with other values.
			appendJsonNullToSqlNull(column);
			sql.append(")");
			break;
		case $min:
			sql.append("min(");
			appendJsonNullToSqlNull(column);
			sql.append(")");
			break;
		case $stdDevPop:
			sql.append("stddev_pop(");
			appendNullWhenNotNumber(column);
			sql.append(")");
			break;
		case $stdDevSamp:
			sql.append("stddev_samp(");
			appendNullWhenNotNumber(column);
			sql.append(")");
			break;
		case $last:
		case $first:
			sql.append("(");
			appendNewline(4);
			// Rows are ranked by the K columns, and the value is taken from the first-ranked (or
			// last-ranked) rows. When rows tie on the sort keys, min or max picks among them.
			if (acc == MongoStageGroup.MongoAccumulator.$first) {
				sql.append("min");
			} else {
				sql.append("max");
			}
			sql.append("(\"ACC").append(column).append("\")");

			sql.append(" keep (dense_rank ");
			if (acc == MongoStageGroup.MongoAccumulator.$first) {
				sql.append("first ");
			} else {
				sql.append("last ");
			}

			sql.append("order by ");
			if (sortDirections == null) {
				sql.append("K1 asc");
			} else {
				for (int i = 0; i < sortDirections.length; i++) {
					sql.append("K").append(i + 1).append(" ").append(sortDirections[i]);
					if (i != sortDirections.length - 1)
						sql.append(", ");
				}
			}
			sql.append(")");
			appendNewline(3);

			sql.append(")");
			break;

		case $push:
			sql.append("json_arrayagg(");
			sql.append("\"ACC").append(column).append("\" returning json)");
			break;
		case $top:
		case $bottom:
			sql.append("(");
			appendNewline(4);
			if (acc == MongoStageGroup.MongoAccumulator.$top) {
				sql.append("min");
			} else {
				sql.append("max");
			}
			sql.append("(\"ACC").append(column).append("\")");

			sql.append(" keep (dense_rank ");
			if (acc == MongoStageGroup.MongoAccumulator.$top) {
				sql.append("first ");
			} else {
				sql.append("last ");
			}

			sql.append("order by ");
			int i = 0;
			// Precondition: sortSpec is non-null, and every key in it has a T reference in
			// sortByReference. Otherwise unboxing the missing reference throws.
			for (Map.Entry<String, BsonValue> entry : sortSpec.entrySet()) {
				String sortKey = entry.getKey();
				int flag = entry.getValue().asNumber().intValue();
				String ct = (flag == 1) ? "asc" : "desc";
				int reference = sortByReference.get(sortKey);
				sql.append("T").append(reference).append(" ").append(ct);
				++i;
				if (i != sortSpec.size()) {
					sql.append(", ");
				}
			}

			sql.append(")");
			appendNewline(3);

			sql.append(")");

			break;

		case $addToSet:
			// "sort '$' unique" sorts the aggregated array and drops duplicate values.
			sql.append("json_transform(json_arrayagg(");
			sql.append("\"ACC").append(column).append("\" returning json), sort '$' unique)");
			break;

		default:
			return failure(MongoMessage.PSH_ACCUM_NOT_SUPPORT2.get(acc.toString()));
		}
		return success();
	}

	private void appendJsonNullToSqlNull(int column) {
		sql.append("case when json_value(\"ACC").append(column).append("\",'$.type()') != 'null' then \"ACC")
				.append(column).append("\" else null end");
	}

	private void appendNullWhenNotNumber(int column) {
		sql.append("case when json_value(\"ACC").append(column)
				.append("\",'$.type()') in ('number','double','float') then \"ACC").append(column)
				.append("\" else null end");
	}

	private void appendZeroWhenNotNumber(int column) {
		sql.append("case when json_value(\"ACC").append(column)
				.append("\",'$.type()') in ('number','double','float') then \"ACC").append(column)
				.append("\" else json_scalar(0) end");
	}

	private AddStageResult appendExpression(MongoExpression expr, int indent, boolean isDocumentsExpr)
			throws MongoSodaException {
		return appendExpression(expr, indent, isDocumentsExpr, false, false);
	}

	private AddStageResult appendExpression(MongoExpression expr, int indent, boolean isDocumentsExpr, boolean inputCheck,
			boolean forceNewline) throws MongoSodaException {
		AddStageResult result = success();
		switch (expr.getExpressionType()) {
		case LITERAL:
			// forceNewline only affects literal and path expressions. The transform branch always
			// starts on a new line.
			if (forceNewline)
				appendNewline(indent);
			MongoLiteralOp op = (MongoLiteralOp) expr;
			BsonValue value = op.getValue();
			// Null and booleans are written as JSON literals; every other literal becomes a bind
			// variable.
			if (value.isNull()) {
				sql.append("json('null')");
			} else if (value.isBoolean()) {
				BsonBoolean bool = (BsonBoolean) value;
				if (bool.getValue()) {
					sql.append("json('true')");
				} else {
					sql.append("json('false')");
				}
			} else {
				appendBindVariable(value);
			}
			break;

		case PATH_EXPR:
			if (forceNewline)
				appendNewline(indent);
			sql.append("json_query(");
			appendId(JSON_COLUMN_NAME);
			sql.append(", '");
			MongoPathExpr pathExpr = (MongoPathExpr) expr;
			expressionTranslator.init(1);
			expressionTranslator.translatePathExpr(pathExpr, null);
			sql.append("'");
			sql.append(" error on error null on empty)");
			break;
		default:
			appendNewline(indent);
			sql.append("json_transform(");
			appendNewline(indent + 1);
			// A documents expression builds from an empty object instead of the current row's
			// DATA.
			if (isDocumentsExpr) {
				sql.append("json{}");
			} else {
				appendId(JSON_COLUMN_NAME);
			}
			sql.append(",");
			appendNewline(indent + 1);
			expressionTranslator.init(indent + 1);
			// In input-check mode the result goes into $tmp. It must be an object, or the
			// statement raises the non-object message; only then does it replace the root.
			if (!inputCheck) {
				result = appendJsonTransformSet(expr, true);
			} else {
				if (isSimpleExpression(expr)) {
					sql.append("set '$tmp'  = PATH '");
					result = expressionTranslator.translateExpr(expr);
					sql.append("'");
				} else {
					result = expressionTranslator.translateExpr(expr);
				}
				sql.append(",");
				appendNewline(indent + 1);
				sql.append("check '$tmp.type() == \"object\"' else '");
				sql.append(MongoMessage.PSH_NON_OBJECT_INPUT.get());
				sql.append("',");
				appendNewline(indent + 1);
				sql.append("assign '$'  = PATH '$tmp'");
			}
			appendPassingClause(expressionTranslator.getBindValues(), indent + 1);
			appendNewline(indent + 1);
			sql.append("type(strict)");
			appendNewline(indent);
			sql.append(")");
		}
		return result;
	}

	/**
	 * Each OSON type maps to the type named in treat(... as json(...)). Types not listed yield
	 * null.
	 */
	private String getVariableType(OracleJsonValue bind) {
		switch (bind.getOracleJsonType()) {
		case INTERVALYM:
			return "scalar interval year to month";

		case ARRAY:
			return "array";

		case BINARY:
			if (bind.asJsonBinary().isId()) {
				return "scalar id";
			} else {
				return "scalar binary";
			}
		case DATE:
			return "scalar date";

		case DECIMAL:
			return "scalar number";

		case DOUBLE:
			return "scalar binary_double";

		case FALSE:
		case TRUE:
			return "scalar boolean";

		case FLOAT:
			return "scalar binary_float";

		case INTERVALDS:
			return "scalar interval day to second";

		case NULL:
			return "scalar null";

		case OBJECT:
			return "object";

		case STRING:
			return "scalar string";

		case TIMESTAMP:
			return "scalar timestamp";

		case TIMESTAMPTZ:
			return "scalar timestamp with time zone";
		}
		return null;
	}

	private void appendBindVariable(ExpressionBind exprBind) throws MongoSodaException {
		appendBindVariable(exprBind.bindValue, exprBind.bindType);
	}

	private void appendBindVariable(BsonValue value) throws MongoSodaException {
		appendBindVariable(value, BindType.JSON);
	}

	/**
	 * This appends the value as a bind variable (?) if allowBinds is true This
	 * appends the encoded value inline if allowBinds is false Note - when not
	 * binding we cannot just return a hex encode since that does not preserve the
	 * type.
	 * 
	 * @param value
	 * @throws MongoSodaException 
	 */

	private void appendBindVariable(BsonValue value, BindType bindType) throws MongoSodaException {
		OracleJsonValue bind = convertBsonValueToOsonValue(value, handler);

		// A treat wrapper is added only for JSON binds, and only when treat is available. It fixes
		// the SQL/JSON type of the bound or inlined value, for example a bound double becomes
		// json(scalar binary_double).
		if (isTreatAvailable(handler) && bindType != BindType.SQL) {
			String type = getVariableType(bind);
			sql.append("treat(");
			if (allowBinds) {
				sql.append("?");
			} else {
				appendOsonValues(bind, sql);
			}
			sql.append(" as ").append("json(").append(type).append("))");
		} else {
			if (allowBinds) {
				sql.append("?");
			} else {
				appendOsonValues(bind, sql);
			}
		}
		if (allowBinds) {
			// Each placeholder adds one binder, in the same order the "?" marks appear in the
			// text. Binders must run in list order, or values land on the wrong parameters.
			bindValues.add(new StatementBinder() {
				@Override
				public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler)
						throws SQLException {
					// Bind variable starts at 1, not 0;
					index++;
					// A string passed as a SQL-typed bind goes in as a plain character value.
					// Every other value is bound as the OSON value itself, so it keeps its JSON
					// type.
					if (bindType == BindType.SQL && bind.getOracleJsonType() == OracleJsonValue.OracleJsonType.STRING) {
						stmt.setString(index, ((OracleJsonString) bind).getString());
					} else {
						stmt.setObject(index, bind, 2016);
					}
					return index;
				}});
		}
	}

	/**
	 * This appends a certain string in a json_value
	 * 
	 * @param value
	 */
	private void appendStringBindVariable(String value) throws MongoSodaException {
		if (allowBinds) {
			sql.append("?");
		} else {
			OracleJsonValue bind = convertBsonValueToOsonValue(new BsonString(value), handler);
			String hex = getOsonHex(bind);
			// Field names used as keys in the output object must be varchar2, so the inline OSON
			// string is unwrapped with json_value.
			sql.append("json_value(json(hextoraw('").append(hex).append("')), '$' returning varchar2)");
		}
		if (allowBinds) {
			bindValues.add(new StatementBinder() {
				@Override
				public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler)
						throws SQLException {
					// Bind variable starts at 1, not 0;
					index++;
					stmt.setString(index, value);
					return index;
				}});
		}
	}

	/**
	 * Encodes the value as OSON binary and returns it as hex, for inlining through hextoraw.
	 */
	private String getOsonHex(OracleJsonValue bind) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OracleJsonGenerator gen = FACTORY.createJsonBinaryGenerator(baos);
		gen.write(bind);
		gen.close();
		byte[] oson = baos.toByteArray();
		String hex = ByteArray.rawToHex(oson);
		return hex;
	}

	private void appendOsonValues(OracleJsonValue bind, StringBuilder sql) throws MongoSodaException {
		String hex = getOsonHex(bind);

		sql.append("json(hextoraw('").append(hex).append("'))");
	}

}
