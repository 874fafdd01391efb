package oracle.ml.agg;
import java.util.Map;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoBooleanOp;
import oracle.ml.agg.expr.MongoCompOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoNumeric1Op;
import oracle.ml.agg.expr.MongoNumericOp;
import oracle.ml.agg.expr.MongoStringOp;
import oracle.ml.agg.expr.MongoTrimStrOp;

/**
 * This is the SQL Stage Builder class which translates agg string to SQL string.
 *
 */
public class SQLStageBuilder {

    /**
     * The single output buffer. Every translate method appends to it, so the emitted text follows
     * the exact order of the calls.
     */
    private StringBuilder sql;

    /*
     * Translates Mongo expressions into SQL/JSON.
     */
    private class MongoExpressionSqlTranslator {

        private class TranslationContext {
            private TranslationContext parent;
            private MongoExpression expr;
            private int indent;

            private String tmpVar;         // Variable holding the value if expression
            private Map<Integer, String> childTmpVars;   // The variables holding values of children expressions
            private String reuseTmpVar;    // If not null, the value should be stored in this variable so it can be reused
            private Map<String, String> exprVarsMap;

            private BindType bindType;

            private boolean isInPredicate = false;

            /**
             * Checks that no child has been given its own temporary variable.
             * @return true if there are no child temporary variables, otherwise, false.
             */
            private boolean allChildrenSimple() {
                // A null map counts the same as an empty one.
                return childTmpVars == null || childTmpVars.isEmpty();
            }
        }

        /**
         * Translates operators on numeric values.
         *
         * @param numericOp Numeric operator to be translated.
         * @param ctx Explanatory state and context used in the translation.
         * @throws MongoSodaException exception generated while translating operator
         */
        private void translateNumericOp(MongoNumericOp numericOp, TranslationContext ctx) throws MongoSodaException {

            MongoExpression[] children = numericOp.getChildExpressions();

            int opType = numericOp.getOpType();
            // Function-style operators: pow, round, truncate, log, atan2
            if (opType == 4 || opType == 5
                    || opType == 7 || opType == 8
                    || opType == 9) {

                switch (opType) {
                    case 4:
                        sql.append("pow(");
                        break;
                    case 5:
                        sql.append("round(");
                        break;
                    case 7:
                        sql.append("truncate(");
                        break;
                    case 8:
                        sql.append("log(");
                        break;
                    case 9:
                        sql.append("atan2(");
                        break;
                }

                visitChild(children[0], 0, ctx);
                // The second operand is optional and is skipped when absent or null, so round or
                // truncate can be emitted with one argument. The first child must always exist.
                if (children.length > 1 && children[1] != null) {
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                }
                sql.append(")");
            } else {
                // Operands are joined left to right with one operator, so op 0 on a, b, c gives "a
                // + b + c".
                for (int i = 0; i < children.length; i++) {
                    if (i > 0) {
                        switch (opType) {
                            case 0:
                                sql.append(" + ");
                                break;
                            case 1:
                                sql.append(" / ");
                                break;
                            case 2:
                                sql.append(" % ");
                                break;
                            case 3:
                                sql.append(" * ");
                                break;
                            case 6:
                                sql.append(" - ");
                                break;
                            default:
                                throw exprNotSupported(numericOp);
                        }
                    }
                    visitChild(children[i], i, ctx, true);
                }
            }
        }

        /**
         * Translates single numeric operator expression.
         *
         * @param numeric1Op Numeric operator to be translated.
         * @param ctx Explanatory state and context used in the translation.
         * @throws MongoSodaException exception generated while translating operator
         */
        private void translateNumeric1Op(MongoNumeric1Op numeric1Op, TranslationContext ctx) throws MongoSodaException {
            MongoExpression child = numeric1Op.getChildExpressions()[0];
            boolean log10 = false;

            switch (numeric1Op.getOpType()) {
                case 0:
                    sql.append("abs(");
                    break;
                case 1:
                    sql.append("ceiling(");
                    break;
                case 2:
                    sql.append("exp(");
                    break;
                case 3:
                    sql.append("floor(");
                    break;
                case 4:
                    sql.append("log(");
                    break;
                case 5:
                    sql.append("log(");
                    log10 = true;
                    break;
                case 6:
                    sql.append("sqrt(");
                    break;
                case 7:
                    sql.append("sin(");
                    break;
                case 8:
                    sql.append("cos(");
                    break;
                case 9:
                    sql.append("tan(");
                    break;
                case 10:
                    sql.append("asin(");
                    break;
                case 11:
                    sql.append("acos(");
                    break;
                case 12:
                    sql.append("atan(");
                    break;
                case 13:
                    sql.append("sinh(");
                    break;
                case 14:
                    sql.append("cosh(");
                    break;
                case 15:
                    sql.append("tanh(");
                    break;
                case 16:
                    // Degrees to radians: 180 becomes (3.14159265358979/180) * 180 ≈ 3.14159. The
                    // statement opens two parentheses. The inner one closes here, and the outer
                    // one is closed by the shared ")" after the child.
                    sql.append("((3.14159265358979/180) * ");
                    break;
                case 17:
                    // Radians to degrees: 3.14159265358979 becomes 180. The parentheses pair up
                    // the same way as in case 16.
                    sql.append("((180/3.14159265358979) * ");
                    break;
                default:
                    throw exprNotSupported(numeric1Op);
            }

            visitChild(child, 0, ctx);
            // Case 4 and case 5 emit the same function. Case 5 differs only by passing 10 as an
            // extra argument after the child.
            if (log10) {
                sql.append(",10");
            }
            sql.append(")");
        }

        /**
         * Translates operators on a string values.
         *
         * @param stringOp String operator to be translated.
         * @param ctx Explanatory state and context used in the translation.
         * @throws MongoSodaException exception generated while translating operator
         */
        private void translateStringOp(MongoStringOp stringOp, TranslationContext ctx) throws MongoSodaException {
            String opName = stringOp.getOp();
            MongoExpression[] children = stringOp.getChildExpressions();

            switch (stringOp.getOpType()) {
                case 0:
                    // All children become arguments of one addStrings call, in order.
                    for (int i = 0; i < children.length; i++) {
                        if (i == 0) {
                            sql.append("addStrings(");
                        } else {
                            sql.append(", ");
                        }
                        visitChild(children[i], i, ctx);
                    }
                    sql.append(")");
                    break;
                case 7:
                    // Only the first two children are used.
                    sql.append("strcasecmp(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")");
                    break;
                case 3:
                    // The begin/end comment calls bracket every multi-statement translation. They
                    // must stay paired, with matching indent.
                    beginOpComment(opName, false, true, ctx.indent);
                    // The result variable is reserved before the children are turned into their
                    // own temporary variables.
                    String tmpVar = reserveTmpVar(ctx);

                    // This array holds at most four children, so a fifth child would overflow it.
                    // Children 0 and 1 are read unconditionally below, so at least two are
                    // expected. Children 2 and 3 are optional and are checked only when present.
                    String[] localTmpVars = new String[4];
                    for (int i = 0; i < children.length; i++) {
                        localTmpVars[i] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
                    }

                    // The null check comes before the string and integer checks. The ") end"
                    // appended after the strstr assignment pairs with it; case 13 has no null
                    // check and emits no closing ") end".
                    appendNullInputCheck(tmpVar, localTmpVars[0], ctx);

                    appendNewline(ctx.indent + 1);

                    appendStringInputCheck(opName, localTmpVars[0], localTmpVars[1], ctx.indent + 1, false);

                    if (children.length > 2) {
                        appendIntegerInputCheck(opName, localTmpVars[2], ctx.indent + 1);
                    }
                    if (children.length > 3) {
                        appendIntegerInputCheck(opName, localTmpVars[3], ctx.indent + 1);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH '").append("strstr(");
                    for (int i = 0; i < children.length; i++) {
                        if (i > 0) {
                            sql.append(", ");
                        }
                        // The end argument is built as text from the temporary variable names, not
                        // computed here. For example, with start 2, end 7 and a 3-character
                        // substring, it evaluates to 7-2+3-1 = 7.
                        if (i == 3) {
                            // The end index is passed as end - start + length(substring) - 1
                            sql.append(localTmpVars[3]).append("-").append(localTmpVars[2]).append("+").append("length(")
                               .append(localTmpVars[1]).append(")-1");
                        } else {
                            sql.append(localTmpVars[i]);
                        }
                    }
                    sql.append(")'");

                    appendNewline(ctx.indent);
                    sql.append(") end");
                    endOpComment(opName, true, false, ctx.indent);
                    break;
                case 10:
                    sql.append("substr(");
                    visitChild(children[0], 0, ctx);
                    sql.append(",");
                    visitChild(children[1], 1, ctx);
                    sql.append(",");
                    visitChild(children[2], 2, ctx);
                    sql.append(")");
                    break;
                case 11:
                    sql.append("lower(");
                    visitChild(children[0], 0, ctx);
                    sql.append(")");
                    break;
                case 12:
                    sql.append("upper(");
                    visitChild(children[0], 0, ctx);
                    sql.append(")");
                    break;
                case 13:
                    beginOpComment(opName, false, true, ctx.indent);
                    tmpVar = reserveTmpVar(ctx);

                    // Sized for exactly three children: the input string, the search string and
                    // the replacement. Children 1 and 2 are type-checked; child 0 is passed
                    // straight through.
                    localTmpVars = new String[3];
                    for (int i = 0; i < children.length; i++) {
                        localTmpVars[i] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
                    }

                    appendStringInputCheck(opName, localTmpVars[1], localTmpVars[2], ctx.indent, true);

                    sql.append("set '").append(tmpVar).append("' = PATH '")
                       .append("replace(").append(localTmpVars[0]).append(", ")
                       .append(localTmpVars[1]).append(", ").append(localTmpVars[2]).append(", 1)'");

                    endOpComment(opName, true, false, ctx.indent);
                    break;
                case 15:
                    beginOpComment(opName, false, true, ctx.indent);
                    String tmpVarBS = reserveTmpVar(ctx);

                    String localTmpVar = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);

                    appendNullInputCheck(tmpVarBS, localTmpVar, ctx);

                    appendNewline(ctx.indent + 1);

                    // The "bytes" argument requests the length in bytes rather than in characters.
                    sql.append("set '").append(tmpVarBS).append("' = PATH '").append("length(").append(localTmpVar);
                    sql.append(", \"bytes\")'");

                    appendNewline(ctx.indent);
                    sql.append(") end");
                    endOpComment(opName, true, false, ctx.indent);
                    break;
                default:
                    throw exprNotSupported(stringOp);
            }
        }

        /**
         * Translates trimming operators on string values.
         *
         * @param trimOp Trimming operator to be translated.
         * @param ctx Explanatory state and context used in the translation.
         * @throws MongoSodaException exception generated while translating operator
         */
        private void translateTrimStringOp(MongoTrimStrOp trimOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = trimOp.getChildExpressions();

            switch (trimOp.getOpType()) {
                case 0:
                    sql.append("trim(");
                    break;
                case 1:
                    sql.append("ltrim(");
                    break;
                case 2:
                    sql.append("rtrim(");
                    break;
                default:
                    throw exprNotSupported(trimOp);
            }

            visitChild(children[0], 0, ctx);
            // The second child is optional and is passed as a second trim argument only when
            // present.
            if (children.length > 1) {
                sql.append(", ");
                visitChild(children[1], 1, ctx);
            }
            sql.append(")");
        }

        /**
         * Translates operators on boolean values.
         *
         * @param booleanOp Boolean expression to be translated.
         * @param ctx Explanatory state and context used in the translation.
         * @throws MongoSodaException exception generated while translating operator
         */
        private void translateBooleanOp(MongoBooleanOp booleanOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = booleanOp.getChildExpressions();
            int opType = booleanOp.getOpType();
            // Negation applies only to the first child. And/or join every child, for example "a &&
            // b && c".
            if (opType == 2) {
                sql.append("!");
                appendBooleanOperand(children[0], 0, ctx);
            } else if (opType == 0 || opType == 1) {
                for (int i = 0; i < children.length; i++) {
                    if (i > 0) {
                        sql.append(opType == 0 ? " && " : " || ");
                    }
                    appendBooleanOperand(children[i], i, ctx);
                }
            } else {
                throw exprNotSupported(booleanOp);
            }
        }

        /**
         * Translates comparison operators.
         *
         * @param compOp Comparison operator to be translated.
         * @param ctx Explanatory state and context used in the translation.
         * @throws MongoSodaException exception generated while translating operator
         */
        private void translateCompOp(MongoCompOp compOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = compOp.getChildExpressions();

            // For $cmp the first operand is not emitted here, because case 0 writes each operand
            // twice inside its own case expression. Every other comparison emits left operand,
            // operator, then right operand.
            if (compOp.getOpType() != 0) {
                visitChild(children[0], 0, ctx);
            }
            switch (compOp.getOpType()) {
                case 0:
                    beginOpComment("$cmp", false, true, ctx.indent);
                    String tmpVar = reserveTmpVar(ctx);
                    // $cmp becomes a two-test case expression: 1 when the first value is greater,
                    // -1 when it is smaller, otherwise 0. For example, 5 vs 3 gives 1, 3 vs 5
                    // gives -1, and 4 vs 4 gives 0. A pair that passes neither test also falls
                    // through to 0. Both children are translated twice, so their SQL appears twice
                    // in the output.
                    sql.append("case when '$?(");
                    visitChild(children[0], 0, ctx);
                    sql.append(" > ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")'");
                    // Indent is raised only for the then/when/else lines. It must be restored
                    // before endOpComment so the closing comment lines up with the opening one.
                    ctx.indent++;
                    appendNewline(ctx.indent);
                    sql.append("then (set '").append(tmpVar).append("' = 1)");
                    appendNewline(ctx.indent);
                    sql.append("when '$?(");
                    visitChild(children[0], 0, ctx);
                    sql.append(" < ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")'");
                    appendNewline(ctx.indent);
                    sql.append("then (set '").append(tmpVar).append("' = -1)");
                    appendNewline(ctx.indent);
                    sql.append("else (set '").append(tmpVar).append("' = 0) end");
                    ctx.indent--;
                    endOpComment("$cmp", true, false, ctx.indent);
                    break;
                case 1:
                    sql.append(" == ");
                    visitChild(children[1], 1, ctx);
                    break;
                case 2:
                    sql.append(" > ");
                    visitChild(children[1], 1, ctx);
                    break;
                case 3:
                    sql.append(" >= ");
                    visitChild(children[1], 1, ctx);
                    break;
                case 4:
                    sql.append(" < ");
                    visitChild(children[1], 1, ctx);
                    break;
                case 5:
                    sql.append(" <= ");
                    visitChild(children[1], 1, ctx);
                    break;
                case 6:
                    sql.append(" != ");
                    visitChild(children[1], 1, ctx);
                    break;
                default:
                    throw exprNotSupported(compOp);
            }
        }
    }
}
