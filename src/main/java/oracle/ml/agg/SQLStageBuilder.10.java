package oracle.ml.agg;
import java.util.HashMap;
import java.util.Map;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoExpression;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class SQLStageBuilder {

    /**
     * Shared output buffer. Every append goes to its end, so the order of calls is the order of
     * the generated SQL text.
     */
    private StringBuilder sql;

    /**
     * Translates MongoExpression trees into SQL.
     */
    private class MongoExpressionSqlTranslator {

        // Translation context does two things:
        // - Render the current MongoExpression node, or generate its temporary variable for rendering its parent.
        // - Allocate temporary variables for its immediate children.
        // Fields get updated along the translation progress.
        private class TranslationContext {
            // The parent expression whose child is translating/translated.
            private TranslationContext parent;
            // The expression to be translated.
            private MongoExpression expr;
            // The indent level.
            private int indent;
            // The variable name assigned to this expression.
            private String tmpVar;
            // Map of the array index of children and their corresponding temporary variables.
            private Map<Integer, String> childTmpVars;
            // The reusable temporary variable name from the parent.
            private String reuseTmpVar;
            // Map of user defined variables in $let.
            private Map<String/*var name*/, String/*tmp var*/> exprVarsMap;
            // Bind variable type.
            private BindType bindType;
            // Whether the expression is translated within a predicate (e.g. $filter and $cond).
            private boolean isInPredicate = false;

            private boolean allChildrenSimple() {
                // True when no child has been assigned a temporary variable, including when the
                // map was never created.
                return childTmpVars == null || childTmpVars.isEmpty();
            }
        }

        /**
         * Append the child expr as a new temporary variable.
         *
         * @param child the child expression to process.
         * @param childIdx the child index at the parent expression.
         * @param forceNonSimple whether to force the child to be translated as a
         * non-simple expression.
         * @param newlineBefore whether to append a new line before appending the child expr
         * @param newLineAfter whether to append a new line after appending the child expr
         * @param indentOverride the indent value to use when appending this child. This value is
         * given when the actual indent level changes without appending a newline.
         * @param reuseTmpVar the temporary variable name to use. null means assign a system
         * generated temporary variable.
         * @return the temporary variable name for the child expr.
         */
        private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx,
                boolean forceNonSimple, boolean newlineBefore, boolean newLineAfter,
                int indentOverride, String reuseTmpVar)
                throws MongoSodaException {
            int originalIndent = -1;
            String tmpVar;

            if (indentOverride >= 0) {
                originalIndent = parentCtx.indent;
                parentCtx.indent = indentOverride;
            }

            if (newlineBefore) {
                sql.append(",");
                appendNewline(parentCtx.indent);
            }

            // Remember the reusable tmpVar in the parent context if none is set yet.
            if (reuseTmpVar != null && parentCtx.reuseTmpVar == null) parentCtx.reuseTmpVar = reuseTmpVar;

            // Non-simple children are translated recursively and get their own temporary variable.
            // Simple ones become a single "set 'tmpVar' = PATH '...'" clause.
            if (forceNonSimple || !isSimpleExpression(child, false, parentCtx.isInPredicate )) {
                if (parentCtx.childTmpVars == null) {
                    parentCtx.childTmpVars = new HashMap<Integer, String>();
                }

                TranslationContext childCtx = translateExprInternal(child);
                // A negative childIdx means the child's temporary variable isn't recorded in the
                // parent's map.
                if (childIdx >= 0) {
                    parentCtx.childTmpVars.put(childIdx, childCtx.tmpVar);
                }
                // the translation context tells what the real tmpVar is used
                tmpVar = childCtx.tmpVar;
            } else {
                // Otherwise, generate the "set 'tmpVar' = PATH '...'"
                tmpVar = (reuseTmpVar != null)?reuseTmpVar:reserveTmpVar(parentCtx, true);
                sql.append("set '").append(tmpVar).append("' = ");
                appendChildAsPath(child);
                if (childIdx >= 0) {
                    parentCtx.childTmpVars.put(childIdx, tmpVar);
                }
            }
            if (newLineAfter) {
                sql.append(",");
                appendNewline(parentCtx.indent);

                // The original indent is restored only together with the trailing newline. Without
                // newLineAfter the override stays in parentCtx.
                if (indentOverride >= 0) {
                    parentCtx.indent = originalIndent;
                }
            }
            return tmpVar;
        }

        /**
         * Translates the child expression and casts the resulting operand as a boolean value if applicable.
         * This is mainly used for predicate operators ($cond, $filter) where its child expr can be a literal.
         */
        private void appendBooleanOperand(MongoExpression child, int childIdx, TranslationContext ctx) throws MongoSodaException {
            appendBooleanOperand(child, childIdx, ctx, true /* parentheses */);
        }

        /**
         * Translates the child expression and casts the resulting operand as a boolean value if applicable.
         * This is mainly used for predicate operators ($cond, $filter) where its child expr can be a literal.
         */
        private void appendBooleanOperand(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses) throws MongoSodaException {
            if (!is23aiOrNewer() && ctx.childTmpVars.get(childIdx) != null) {
                // Before 23ai, compare the temporary variable against true explicitly.
                if (parentheses) sql.append("(");
                visitChild(child, childIdx, ctx);
                sql.append(" == true");
                if (parentheses) sql.append(")");
            } else {
                // Operands without a temporary variable that are neither literals nor paths
                // are visited as they are; the others are cast with toBoolean() in lax mode.
                if (ctx.childTmpVars.get(childIdx) == null
                    && child.getExpressionType() != MongoExpression.ExpressionType.LITERAL
                    && child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR) {
                    visitChild(child, childIdx, ctx, parentheses);
                } else {
                    if (parentheses) sql.append("(");
                    sql.append("toBoolean(");
                    visitChild(child, childIdx, ctx, parentheses);
                    sql.append(", \"lax\") == true");
                    if (parentheses) sql.append(")");
                }
            }
        }

        private boolean doPreVisit(MongoExpression expr, TranslationContext ctx) throws MongoSodaException {
            boolean postVisitRequired = false;

            MongoExpression[] children = expr.getChildExpressions();

            setChildrenTmpVars(children, ctx);

            if (!ctx.allChildrenSimple()) {
                // The comma separates this clause from the children's set clauses already appended
                // by setChildrenTmpVars().
                sql.append(",");
                appendNewline(ctx.indent);

                // Reached only when some child got its own temporary variable. A simple expression
                // then opens "set 'tmpVar' = PATH '" and returns true, so the caller must call
                // doPostVisit() afterwards to close the quote.
                if (isSimpleExpression(expr, true /* selfOnly */, ctx)) {
                    postVisitRequired = true;
                    // The expression itself is simple: assign it as a PATH,
                    // whose closing quote is appended by doPostVisit().
                    sql.append("set '").append(ctx.tmpVar).append("' = PATH '");
                }
            }

            return postVisitRequired;
        }

        private void doPostVisit() {
            sql.append("'");
        }

        /** Append the child as "PATH 'xxx' ". */
        private void appendChildAsPath(MongoExpression child) throws MongoSodaException {
            appendChildAsPath(child, -1, null);
        }

        /** Append the child as "PATH 'xxx' ", visiting it within the given context if one is given. */
        private void appendChildAsPath(MongoExpression child, int childIdx, TranslationContext ctx) throws MongoSodaException {
            sql.append("PATH '");
            // With a context, the child is visited as part of its parent. Otherwise it is
            // translated on its own and recorded in no parent context.
            if (ctx != null) {
                visitChild(child, childIdx, ctx);
            } else {
                translateExprInternal(child);
            }
            sql.append("'");
        }

        /** Lookup the variable in the context and its ancestors. */
        private String lookupExprVar(String name, TranslationContext ctx) {
            // Scopes are searched from innermost outward, so an inner $let variable shadows an
            // outer one of the same name. Returns null if no ancestor defines it.
            while (ctx != null) {
                if (ctx.exprVarsMap != null) {
                    String value = ctx.exprVarsMap.get(name);
                    if (value != null) return value;
                }

                ctx = ctx.parent;
            }
            return null;
        }

        /**
         * Add a user variable to the context.
         * There could be multiple variables in one expression, so it is a map.
         */
        private void addExprVar(String name, String value, TranslationContext ctx) throws MongoSodaException {
            // The name is validated even when ctx is null, in which case nothing is recorded.
            // Re-adding a name in the same context overwrites its temporary variable.
            validateVarName(name);

            if (ctx != null) {
                if (ctx.exprVarsMap == null) ctx.exprVarsMap = new HashMap<String, String>();
                ctx.exprVarsMap.put(name, value);
            }
        }

        /** Validate user passed variable name. */
        private void validateVarName(String name) throws MongoSodaException {
            // 1.)  Variable names must start with a lowercase ASCII letter or a non-ASCII character.
            // 2.)  Variable names must consist of only ASCII letters, digits, and the underscore, or non-ASCII characters.
            for (int i = 0; i < name.length();) {
                // codePointAt and Character.charCount step over whole surrogate pairs, so a
                // supplementary character counts as one non-ASCII character.
                int cp = name.codePointAt(i);

                // The first code point must be a lowercase ASCII letter or non-ASCII, so a leading
                // digit, underscore or uppercase letter is rejected. Later code points may be any
                // ASCII letter, digit, underscore or non-ASCII. An empty name passes the loop
                // without an exception.
                if ((i == 0 && ((cp < 'a' || cp > 'z') && cp <= 127))
                     || (cp != '_' && (cp < 'A' || cp > 'Z') && (cp < 'a' || cp > 'z') && (cp < '0' || cp > '9') && cp <= 127)) {
                    throw new MongoSodaException(MongoMessage.RR_INVALID_VAR_NAME);
                }
                i += Character.charCount(cp);
            }
        }

        private void beginOpComment(String opName, boolean newLineBefore, boolean newLineAfter, int indent) {
            if (newLineBefore) {
                appendNewline(indent);
            }

            sql.append("/* begin " + opName + " */");

            if (newLineAfter) {
                appendNewline(indent);
            }
        }

        private void endOpComment(String opName, boolean newLineBefore, boolean newLineAfter, int indent) {
            if (newLineBefore) {
                appendNewline(indent);
            }

            sql.append("/* end " + opName + " */");

            if (newLineAfter) {
                appendNewline(indent);
            }
        }

        /** Check whether the expression holds nested path. */
        private boolean hasNestedPath(MongoExpression expr) {
            // True only for ARRAY_OP expressions whose op type is 4, 0 or 7.
            return isMapOp(expr) || isFilterOp(expr) || isReduceOp(expr);
        }

        private boolean isMapOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_OP
                    && expr.getOpType() == 4;
        }

        private boolean isFilterOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_OP
                    && expr.getOpType() == 0;
        }

        private boolean isReduceOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_OP
                    && expr.getOpType() == 7;
        }

        private boolean isCondOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.COND_OP;
        }

        private boolean isLetOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.LET_OP;
        }

        private boolean isIndexOfArray(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_OP
                     && expr.getOpType() == 2;
        }

        private boolean isIndexOfCPOp(MongoExpression expr) {
            return expr != null && expr.getExpressionType() == MongoExpression.ExpressionType.STRING_OP
                    && expr.getOpType() == 3;
        }

    }

    private void appendToDateTime(String inputVar) {
        sql.append("toDateTime(").append(inputVar).append(")");
    }

    public static OracleJsonValue convertBsonValueToOsonValue(BsonValue bsonValue, MongoSodaHandler mongoSodaHandler) throws MongoSodaException {
        OracleJsonValue osonValue;
        try {
            if (bsonValue.isDocument()) {
                osonValue =  (OracleJsonValue)mongoSodaHandler.bsonToOsonDocument(bsonValue.asDocument(),
                    null /*existingSodaDoc*/, false /*copySystemFields*/).getContentAs(OracleJsonValue.class);
            } else {
                // bsonToOsonDocument takes a document, so a non-document value is wrapped under
                // the field "x" and unwrapped from the resulting OSON object.
                BsonDocument doc = new BsonDocument();
                doc.put("x", bsonValue);
                OracleJsonObject osonObj = (OracleJsonObject)mongoSodaHandler.bsonToOsonDocument(doc,
                        null /*existingSodaDoc*/, false /*copySystemFields*/).getContentAs(OracleJsonObject.class);
                osonValue = (OracleJsonValue)osonObj.get("x");
            }
        } catch (OracleException e) {
            // OracleException is rethrown wrapped in MongoSodaException, the only checked
            // exception this method declares.
            throw new MongoSodaException(e);
        }
        return osonValue;
    }
}
