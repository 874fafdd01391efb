package oracle.ml.agg;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import org.bson.BsonBoolean;
import org.bson.BsonType;
import org.bson.BsonValue;

public class SQLStageBuilder {
	public static class AddStageResult {
		private boolean success;
		private String reason;

		public AddStageResult(boolean success, String reason) {
			this.success = success; this.reason = reason;
		}

		public boolean success() {
			return success;
		}

		public String getFailureReason() {
			return reason;
		}
	}

	/**
	 * Generated query names are this prefix followed by a query number, for example Q3.
	 */
	private static String WITHPREFIX = "Q";
	private static String SUBQUERY_ALIAS = "q";
	private static String JSON_COLUMN_NAME = "DATA";

	private MongoSodaHandler handler;
	private StringBuilder sql;
	private MongoExpressionSqlTranslator expressionTranslator;
	// Generates prefix for from clause's common table expression
	private int queryCount;

	private static class ExpressionBind {
		BsonValue bindValue;
		BindType bindType;

		ExpressionBind(BsonValue bindValue, BindType bindType) {
			this.bindValue = bindValue;
			this.bindType = bindType;
		}
	}

	private AddStageResult addStageFacet(MongoStageFacet stage) throws MongoSodaException {
		List<String> queryRefs = new ArrayList<String>();

		List<PipelineStage> pipelines = stage.getPipelines();
		List<String> objectNames = stage.getObjectNames();

		// Captured once so the first stage of every facet pipeline reads the same input query, not
		// the output of the previous facet.
		int queryRef = queryCount;
		for (int i = 0; i < pipelines.size(); ++i) {
			PipelineStage pipeline = pipelines.get(i);
			for (int j = 0; pipeline != null; ++j) {
				AddStageResult result = (j == 0) ? addStage(pipeline, queryRef) : addStage(pipeline);
				if (!result.success()) {
					return result;
				}
				pipeline = pipeline.getPreceding();
			}
			// After the stages of pipeline i have been added, queryCount names its last query, so
			// queryRefs.get(i) is the result of pipeline i (for example Q7). objectNames must not
			// be longer than pipelines, or queryRefs.get(i) below throws.
			queryRefs.add(WITHPREFIX + queryCount);
		}
		appendBeginQuery();
		appendNewline(1);
		sql.append("select ");
		appendHint(stage.getHint());
		appendNewline(2);
		sql.append("json_object(");
		for (int i = 0; i < objectNames.size(); ++i) {
			appendNewline(3);
			sql.append("key ");
			appendStringBindVariable(objectNames.get(i));
			sql.append(" value(");
			appendNewline(4);
			// Ordering by rownum keeps each facet's rows in the order its pipeline produced them.
			sql.append("select json_arrayagg(" + JSON_COLUMN_NAME + " order by rownum returning json) from "
					+ queryRefs.get(i));
			appendNewline(3);
			sql.append(")");
			if (i != objectNames.size() - 1) {
				sql.append(",");
			}
		}
		appendNewline(2);
		sql.append("returning json)");
		appendNewline(1);
		sql.append("from dual");
		appendEndQuery(true);
		return success();
	}

	private AddStageResult addStageUnionWith(MongoStageUnionWith stage, int queryRef) throws MongoSodaException {
		PipelineStage pipeline = stage.getPipeline();
		PipelineStage docStage = null;
		String collection = stage.getCollection();
		String currColl = handler.getCollection();
		String tableName = null;
		int queryRefUnion = queryRef;
		// The handler is switched to the union collection only to test that it exists and to read
		// its table name. The current collection is restored before any more SQL is generated.
		boolean collectionExists = handler.setCollection(collection, null);
		boolean isDocStage = false;

		// A leading $documents stage is a source in place of a table, so it is taken off the chain
		// and is used even when the collection does not exist.
		if (pipeline != null && pipeline.getStageType() == PipelineStage.StageType.DOCUMENTS) {
			isDocStage = true;
			docStage = pipeline;
			pipeline = pipeline.getPreceding();
		}

		if (collectionExists) {
			tableName = handler.getDbObjectName();
		}
		handler.setCollection(currColl, null);

		if (collectionExists && !isDocStage) {
			appendBeginQuery();
			appendNewline(1);
			sql.append("select ");
			appendHint(stage.getHint());
			sql.append("\"").append(JSON_COLUMN_NAME).append("\"");
			sql.append(" from ");
			sql.append("\"").append(tableName).append("\"");
			appendNewline(-1);
			appendEndQuery(false);
		} else if (isDocStage) {
			setDocumentsCollection((MongoStageDocuments) docStage, true);
		}

		if (collectionExists || isDocStage) {
			for (; pipeline != null; pipeline = pipeline.getPreceding()) {
				AddStageResult result = addStage(pipeline);
				if (!result.success()) {
					return result;
				}
			}
		}
		appendBeginQuery();
		appendNewline(1);

		sql.append("select ");
		appendHint(stage.getHint());
		sql.append("\"").append(JSON_COLUMN_NAME).append("\"");
		appendFromClause(1);

		// The union branch reads the query that fed this stage. When the collection is missing and
		// there is no $documents stage, only the first select is emitted, with no union.
		if (collectionExists || isDocStage) {
			appendNewline(1);
			sql.append("union all ");
			appendNewline(1);

			sql.append("select ").append("\"").append(JSON_COLUMN_NAME).append("\"").append(" from ");
			appendQueryNameAsId(queryRefUnion);
		}

		appendNewline(-1);
		appendEndQuery(false);
		return success();
	}

	private AddStageResult addStageUnwind(MongoStageUnwind stage, int queryRef) throws MongoSodaException {
		String[] path = stage.getPath();
		String includeArrayIndex = stage.getIncludeArrayIndex();

		if (includeArrayIndex == null || includeArrayIndex.isEmpty()) {
			appendBeginQuery();
			appendNewline(1);
			sql.append("select jt.");
			appendId(JSON_COLUMN_NAME);
		} else {
			// The second column exposes POSITION to the json_transform query that follows.
			appendBeginQuery(JSON_COLUMN_NAME, "POSITION");
			appendNewline(1);
			sql.append("select jt.");
			appendId(JSON_COLUMN_NAME);
			sql.append(", jt.position-1");
		}
		appendFromClause(1, queryRef);
		sql.append(", json_expand_array(q.");
		appendId(JSON_COLUMN_NAME);
		sql.append(", '");
		appendPathInLiteral(path);
		sql.append("[*]'");
		
		if (stage.getPreserveNullAndEmptyArrays() == true) {
			// keep documents whose array is missing, empty or null
			sql.append(" ignore on missing ignore on empty null on null");
		}
		sql.append(" columns(");
		appendId(JSON_COLUMN_NAME);
		sql.append(" json path '$'");
		// "for ordinality" starts at 1, so position-1 above gives a 0-based index (the third
		// element stores 2).
		if (includeArrayIndex != null && !includeArrayIndex.isEmpty())
			sql.append(", position for ordinality");
		sql.append(")) jt");

		appendEndQuery(true);

		if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
			// Store the position of the unwound element under the includeArrayIndex field
			appendBeginQuery();
			appendNewline(1);
			sql.append("select json_transform(");
			appendId(JSON_COLUMN_NAME);
			sql.append(", set '$.");
			// The field name goes inside a quoted path literal, so it is escaped.
			sql.append(escapeSqlStringLiteral(includeArrayIndex)).append("' = ");
			sql.append("\"POSITION\")");
			appendFromClause(1);
			appendEndQuery(true);
		}
		return success();
	}

	private AddStageResult addStageReplaceRoot(MongoStageReplaceRoot stage, int queryRef) throws MongoSodaException {
		appendBeginQuery();
		appendNewline(1);
		sql.append("select ");
		appendHint(stage.getHint());

		AddStageResult result = appendExpression(stage.getExpression(), 1, false, is23aiOrNewer(), false);
		appendFromClause(1, queryRef);
		// The query is closed even when the expression fails. The failure reaches the caller
		// through the result.
		appendEndQuery(true);
		return result;
	}

	private AddStageResult addStageLookup(MongoStageLookup stage, int queryRef) throws MongoSodaException {
		// Saved before selectFromCollection adds the foreign-side queries.
		int lhs = queryRef;
		String from = stage.getFrom();

		String lhsCollection = handler.getCollection();
		selectFromCollection(from, stage.getHint());

		PipelineStage pipeline = stage.getPipeline();
		MongoStageLookup nestedLookup = null;
		for (; pipeline != null && canPushBeforeLookup(stage, pipeline); pipeline = pipeline.getPreceding()) {
			if (pipeline.getStageType() == PipelineStage.StageType.LOOKUP) {
				nestedLookup = (MongoStageLookup) pipeline;
			} else {
				nestedLookup = null;
			}
			AddStageResult result = addStage(pipeline);
			if (!result.success()) {
				return result;
			}
		}

		// A sub-pipeline stage that cannot be pushed ends the loop above, and this lookup form is
		// rejected.
		if (pipeline != null) {
			throw MongoCmd.buildException(MongoMessage.RR_INVALID_STG_LOOKUP);
		}

		// Restored once the foreign side is built, because selectFromCollection moved the handler
		// to the "from" collection.
		handler.setCollection(lhsCollection, null);

		// Read after the sub-pipeline has been added, so rhs names the last query on the foreign
		// side.
		int rhs = queryCount;

		// The SOURCE column carries the local document as it was before the lookup (q.DATA below),
		// next to the transformed DATA.
		appendBeginQuery(JSON_COLUMN_NAME, "SOURCE");
		appendNewline(1);

		sql.append("select ");
		appendHint(stage.getHint());
		sql.append("json_transform(").append(SUBQUERY_ALIAS).append(".");
		appendId(JSON_COLUMN_NAME);
		sql.append(",");
		appendNewline(2);
		sql.append("assign ");
		appendPathAsLiteral(stage.getAs());
		sql.append(" = json [");
		appendNewline(3);
		sql.append("select ");
		appendHint(stage.getJoinHint());
		sql.append("f.");
		appendId(JSON_COLUMN_NAME);

		appendNewline(3);
		sql.append("from ");
		appendQueryNameAsId(rhs);
		sql.append(" f ");
		appendNewline(3);

		String[] foreignField = stage.getForeignField();
		String[] localField = stage.getLocalField();
		// Without localField there is no where clause, so every foreign document is attached.
		if (localField != null) {
			sql.append("where ");
			appendNewline(4);
			sql.append("json_exists(f.");

			// When the last pushed stage is itself a lookup, the foreign match is made on that
			// lookup's SOURCE, the document without the field it added. nestedLookup is reset for
			// any later stage because only the query right after a lookup has SOURCE.
			if (nestedLookup != null) {
				appendId("SOURCE");
			} else {
				appendId(JSON_COLUMN_NAME);
			}
			sql.append(", '");
			sql.append("$?(@");
			appendPathIdentifiers(foreignField);
			sql.append(" == $x)' passing");
			appendNewline(5);
			sql.append("json_query(q.");
			appendId(JSON_COLUMN_NAME);
			sql.append(", '$");
			appendPathIdentifiers(localField);
			// The local value must not be an array; any error raised here fails the statement
			// instead of being ignored.
			sql.append("' error on error disallow array) as \"x\" type(strict)");
			appendNewline(4);
			sql.append(")");
		}

		appendNewline(2);
		sql.append("]");
		appendNewline(2);
		sql.append("type(strict)");
		appendNewline(1);
		sql.append(")");

		sql.append(",").append(SUBQUERY_ALIAS).append(".");
		appendId(JSON_COLUMN_NAME);
		appendFromClause(1, lhs);
		appendEndQuery(true);
		return success();
	}

	private boolean canPushBeforeLookup(MongoStageLookup stage, PipelineStage pipeline) {
		switch (pipeline.getStageType()) {
		case MATCH:
			return true;
		case SORT:
			return true;
		case PROJECT:
			return !conflicts(stage, (MongoStageProject) pipeline);
		case LOOKUP:
			return !conflicts(stage, (MongoStageLookup) pipeline);
		default:
			return false;
		}
	}

	private boolean conflicts(MongoStageLookup lookup, MongoStageProject project) {
		// Only the top-level key of the foreign field is compared with the projection keys.
		String foreignField = lookup.getForeignField()[0];

		switch (project.getMode()) {
		case EXCLUDE: {
			if (foreignField.equals("_id")) {
				return project.removeKey();
			}
			MongoObjectExpr obj = project.getProjection();
			for (String k : obj.getKeys()) {
				if (k.equals(foreignField)) {
					return true;
				}
			}
			return false;
		}
		// In include mode the foreign field survives only if it is listed as literal true. For _id
		// only the removeKey flag counts. Any other mode is treated as a conflict.
		case INCLUDE: {
			if (foreignField.equals("_id")) {
				return project.removeKey();
			}
			MongoObjectExpr obj = project.getProjection();
			for (String k : obj.getKeys()) {
				if (k.equals(foreignField)) {
					MongoExpression v = obj.getExpression(k);
					if (v.getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
						MongoLiteralOp literal = (MongoLiteralOp) v;
						BsonValue value = literal.getValue();
						if (value.getBsonType() == BsonType.BOOLEAN) {
							BsonBoolean bool = (BsonBoolean) value;
							if (bool.getValue() == true) {
								return false;
							}
						}
					}
				}
			}
			return true;
		}
		default:
			return true;
		}
	}

	private boolean conflicts(MongoStageLookup parent, MongoStageLookup child) {
		String as = child.getAs()[0];
		// A nested lookup with no "as" name, or one that writes over the parent's foreign field,
		// would change the value being joined on.
		return (as == null || as.equals(parent.getForeignField()[0]));
	}

	private AddStageResult addStageProject(MongoStageProject stage, int queryRef) throws MongoSodaException {
		AddStageResult result = success();
		appendBeginQuery();
		appendNewline(1);
		sql.append("select ");

		appendHint(stage.getHint());

		sql.append("json_transform(");
		appendNewline(2);
		appendId(JSON_COLUMN_NAME);

		switch (stage.getMode()) {
		case EXCLUDE:
			if (stage.removeKey()) {
				sql.append(", ");
				appendJsonTransformRemove("_id");
			}
			projectExclude(stage.getProjection(), new ArrayDeque<String>(2));
			break;

		case INCLUDE: {
			ArrayDeque<String> path = new ArrayDeque<String>(2);
			ArrayDeque<String> paths = new ArrayDeque<String>(2);
			expressionTranslator.init(2);

			// Computed fields are first set into temp variables and only then assigned to their
			// paths. Because json_transform runs its operations in order, no expression sees a
			// value assigned earlier in this stage.
			result = projectIncludeExpressions(stage.getProjection(), path, paths);
			// Runs before the result check, so paths is always drained.
			appendProjectTempVariables(paths);
			if (!result.success) {
				return result;
			}

			path.clear();
			// Every leaf path gets a keep, computed ones included, or the assigned fields would be
			// dropped.
			boolean firstKeep = projectIncludeKeep(stage.getProjection(), path, true);
			if (stage.removeKey()) {
				sql.append(", ");
				appendJsonTransformRemove("_id");
			} else {
				addKeepPath(Collections.singleton("_id"), firstKeep);
			}

			appendPassingClause(expressionTranslator.getBindValues(), 2);
			break;
		}

		case SET: {
			expressionTranslator.init(2);

			ArrayDeque<String> path = new ArrayDeque<String>(2);
			ArrayDeque<String> paths = new ArrayDeque<String>(2);

			result = projectSetExpressions(stage.getProjection(), path, paths);
			appendProjectTempVariables(paths);
			if (!result.success()) {
				return result;
			}

			appendPassingClause(expressionTranslator.getBindValues(), 2);
			break;
		}
		}
		appendNewline(2);
		sql.append("type(strict)");
		appendNewline(1);
		sql.append(")");

		appendFromClause(1, queryRef);
		appendEndQuery(true);
		return result;
	}

	private boolean projectIncludeKeep(MongoObjectExpr projection, ArrayDeque<String> path, boolean isFirst) {
		for (String key : projection.getKeys()) {
			path.addLast(key);
			MongoExpression expr = projection.getExpression(key);
			if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
				// Once any keep has been written, isFirst stays false for the rest of the walk.
				isFirst = projectIncludeKeep((MongoObjectExpr) expr, path, isFirst) && isFirst;
			} else {
				isFirst = addKeepPath(path, isFirst);
			}
			path.removeLast();
		}
		return isFirst;
	}

	private boolean addKeepPath(Collection<String> path, boolean isFirst) {
		if (isFirst) {
			sql.append(",");
			appendNewline(2);
			sql.append("keep ");
			appendNewline(3);
			appendPathAsLiteral(path);
			isFirst = false;
		} else {
			sql.append(",");
			appendNewline(3);
			appendPathAsLiteral(path);
		}
		// This is always false here, so later paths are only listed after the single keep keyword.
		return isFirst;
	}

	private AddStageResult projectIncludeExpressions(MongoObjectExpr projection, ArrayDeque<String> path,
			ArrayDeque<String> paths) {
		StringBuilder tmpSB = new StringBuilder();
		for (String key : projection.getKeys()) {
			path.addLast(key);
			MongoExpression expr = projection.getExpression(key);

			// Plain boolean literals are inclusion flags handled by keep. A $literal boolean is a
			// computed value.
			if (expr.getExpressionType() != MongoExpression.ExpressionType.LITERAL
					|| !((MongoLiteralOp) expr).getValue().isBoolean()
					|| ((MongoLiteralOp) expr).isDollarLiteral()) {
				if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
					projectIncludeExpressions((MongoObjectExpr) expr, path, paths);
				} else {
					sql.append(",");
					appendNewline(2);
					// The temp name comes from the count of queued assignments, so names run
					// $tmpP0, $tmpP1, ... and stay unique only while paths is not drained in
					// between.
					String tmpVar = "$tmpP" + paths.size();
					AddStageResult result = appendJsonTransformSet(expr, false, tmpVar);
					if (!result.success()) {
						return result;
					}
					// add the new tmp variable to the generated path
					tmpSB.setLength(0);
					tmpSB.append("assign '");
					getPathInLiteral(path, tmpSB);
					tmpSB.append("' = PATH '").append(tmpVar).append("'");
					// On newer databases, a non-array expression that yields nothing leaves the
					// field out.
					if (is23aiOrNewer() && (expr.getExpressionType() != MongoExpression.ExpressionType.ARRAY_EXPR)) {
						sql.append(" ignore on empty");
						tmpSB.append(" ignore on empty");
					}
					paths.addLast(tmpSB.toString());
				}
			}
			path.removeLast();
		}
		return success();
	}

	private AddStageResult projectSetExpressions(MongoObjectExpr projection, ArrayDeque<String> path,
			ArrayDeque<String> paths) throws MongoSodaException {
		Set<String> keys = projection.getKeys();
		StringBuilder tmpSB = new StringBuilder();
		// This check also runs for each nested object, so an empty sub-object is rejected too.
		if (keys.size() == 0) {
			throw MongoCmd.buildException(MongoMessage.RR_EMPTY_PROJECT);
		}
		for (String key : keys) {
			path.addLast(key);
			MongoExpression expr = projection.getExpression(key);

			if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
				projectSetExpressions((MongoObjectExpr) expr, path, paths);
			} else {
				sql.append(",");
				appendNewline(2);
				String tmpVar = "$tmpP" + paths.size();
				AddStageResult result = appendJsonTransformSet(expr, false, tmpVar);
				if (!result.success()) {
					return result;
				}
				// add the new tmp variable to the generated path
				tmpSB.setLength(0);
				tmpSB.append("assign '");
				getPathInLiteral(path, tmpSB);
				tmpSB.append("' = PATH '").append(tmpVar).append("'");
				// Add "ignore on empty" for non-array expressions
				if (is23aiOrNewer() && (expr.getExpressionType() != MongoExpression.ExpressionType.ARRAY_EXPR)) {
					sql.append(" ignore on empty");
					tmpSB.append(" ignore on empty");
				}
				paths.addLast(tmpSB.toString());
			}
			path.removeLast();
		}
		return success();
	}

	private void appendProjectTempVariables(ArrayDeque<String> paths) {
		while (!paths.isEmpty()) {
			sql.append(",");
			appendNewline(2);

			sql.append(paths.pollFirst());
		}
	}

	private void projectExclude(MongoObjectExpr projection, ArrayDeque<String> path) {
		for (String key : projection.getKeys()) {
			path.addLast(key);
			MongoExpression expr = projection.getExpression(key);
			if (expr.getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
				sql.append(", ");
				appendNewline(2);
				appendJsonTransformRemove(path);
			} else if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
				MongoObjectExpr obj = (MongoObjectExpr) expr;
				projectExclude(obj, path);
			} else {
				// Only literals (any value means remove) and nested objects are expected in an
				// exclusion projection.
				throw new IllegalStateException();
			}
			path.removeLast();
		}
	}

	private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, String ... lhs) {
		AddStageResult result;
		// A simple expression is written inline as the path. Otherwise the translator first emits
		// operations that leave the value in $tmp.
		if (isSimpleExpression(rhs)) {
			sql.append(assign ? "assign " : "set ");
			appendPathAsLiteral(lhs);
			sql.append(" = PATH '");
			result = expressionTranslator.translateExpr(rhs);
			sql.append("'");
		} else {
			result = expressionTranslator.translateExpr(rhs);
			sql.append(",");
			appendNewline(2);
			sql.append(assign ? "assign " : "set ");
			appendPathAsLiteral(lhs);
			sql.append(" = PATH '$tmp'");
		}
		return result;
	}

	private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, String tmpVar) {
		// A single String argument picks this overload, not the varargs one, since Java tries
		// methods without varargs first. lhs is null because tmpVar is always used.
		return appendJsonTransformSet(rhs, assign, null, tmpVar);
	}

	private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, Collection<String> lhs, String tmpVar) {
		AddStageResult result;
		if (isSimpleExpression(rhs)) {
			sql.append(assign ? "assign " : "set ");
			if (tmpVar != null) {
				sql.append("'").append(tmpVar).append("'");
			} else {
				appendPathAsLiteral(lhs);
			}
			sql.append(" = PATH '");
			result = expressionTranslator.translateExpr(rhs);
			sql.append("'");
		} else {
			result = expressionTranslator.translateExpr(rhs);
			sql.append(",");
			appendNewline(2);
			sql.append(assign ? "assign " : "set ");
			if (tmpVar != null) {
				sql.append("'").append(tmpVar).append("'");
			} else {
				appendPathAsLiteral(lhs);
			}
			sql.append(" = PATH '$tmp'");
		}
		return result;
	}

	private void appendJsonTransformRemove(Collection<String> path) {
		sql.append("remove ");
		appendPathAsLiteral(path);
	}

	private void appendJsonTransformRemove(String path) {
		sql.append("remove ");
		appendPathAsLiteral(path);
	}

	private void appendPassingClause(List<ExpressionBind> exprBindValues, int indent) throws MongoSodaException {
		if (exprBindValues != null && !exprBindValues.isEmpty()) {
			appendNewline(indent);
			sql.append("passing ");
			for (int i = 0; i < exprBindValues.size(); ++i) {
				if (i > 0) {
					sql.append(",");
					appendNewline(indent + 1);
				}
				appendBindVariable(exprBindValues.get(i));
				// Binds are named "b1", "b2", ... in list order, starting at 1.
				sql.append(" as \"b" + (i + 1) + "\"");
			}
		}
	}

	private static void appendEscapedChar(int cp, StringBuilder sql) {
		for (char c : Character.toChars(cp)) {
			String hex = Integer.toHexString(c).toUpperCase();
			sql.append("\\u");
			for (int i = 0; i < 4 - hex.length(); ++i) {
				sql.append('0');
			}
			sql.append(hex);
		}
	}

	private void appendSingleQuotedString(String value) {
		sql.append("'");
		for (int i = 0; i < value.length();) {
			int cp = value.codePointAt(i);
			// Quotes are doubled, so it's becomes 'it''s'. The loop steps by code point, so
			// surrogate pairs are copied whole.
			if (cp == '\'') {
				sql.append("''");
			} else {
				sql.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		sql.append("'");
	}

}
