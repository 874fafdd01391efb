package oracle.ml.agg;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoMergeObjectOp;
import oracle.ml.agg.expr.MongoSetOp;
import oracle.ml.agg.expr.MongoSortArrayOp;
import oracle.ml.agg.expr.MongoSwitchOp;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class SQLStageBuilder {

  /**
   * Every translate method appends to this one builder, so the text order is the order of
   * emission.
   */
  private StringBuilder sql;

  private class MongoExpressionSqlTranslator {

    /**
     * Per-expression state for one translation step. The tmp-var fields are filled in only when
     * they are needed.
     */
    private class TranslationContext {
      private TranslationContext parent;       // Parent TranslationContext
      private MongoExpression expr;            // Expression
      private int indent;                      // Indentation level

      // init only, if needed
      private String tmpVar;                   // Set tmp var for this expression
      private Map<Integer, String> childTmpVars; // Set tmp vars for children expressions
      private String reuseTmpVar;              // Reuse a tmp var if possible/applicable
      private Map<String, String> exprVarsMap; // Mapping for dup child expressions
      private BindType bindType;               // Bind type
      private boolean isInPredicate = false;   // Are we inside a predicate?

      /**
       * A null map counts as having no precomputed children.
       */
      private boolean allChildrenSimple() { return childTmpVars == null || childTmpVars.isEmpty(); }
    }

    private void translateSetOp(MongoSetOp setOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = setOp.getChildExpressions();

      switch (setOp.getOpType()) {
        case 4: // intersection
          sql.append("intersectArrays(");

          for (int i = 0; i < children.length; i++) {
            if (i > 0) sql.append(", ");
            visitChild(children[i], i, ctx);
          }
          sql.append(")");
          break;
        case 6: // union

          String tmpVar = reserveTmpVar(ctx);
          sql.append("set '").append(tmpVar).append("' = PATH ");

          // A single array is unioned into a new empty array element by element. This emits "set
          // 'v' = PATH 'newArray()'", then "union 'v' = PATH '<child>[*]'".
          if (children.length == 1) {
            sql.append("'newArray()'").append(",");
            appendNewline(ctx.indent);

            visitChild(children[0], 0, ctx, false, true, "union");

            sql.append("[*]'");
          } else {
            sql.append("'unionArrays(");

            for (int i = 0; i < children.length; i++) {
              if (i > 0) sql.append(", ");
              visitChild(children[i], i, ctx);
            }
            sql.append(")'");
          }

          break;
        default:
          throw exprNotSupported(setOp);
      }
    }
    private void translateCondOp(MongoCondOp condOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = condOp.getChildExpressions();

      // case when ...
      // TODO: literal and simple expression
      boolean toBoolean = true;
      // A literal or path condition is emitted as is. Any other expression is wrapped in "@?(...)"
      // so that it yields a boolean.
      MongoExpression.ExpressionType type = children[0].getExpressionType();
      if (type == MongoExpression.ExpressionType.LITERAL || type == MongoExpression.ExpressionType.PATH_EXPR) {
        toBoolean = true;
      } else {
        toBoolean = false;
      }

      sql.append(toBoolean ? "case when '" : "case when '@?(");
      appendBooleanOperand(children[0], 0, ctx, false);
      sql.append(toBoolean ? "'" : ")'");
      appendNewline(ctx.indent);

      sql.append("then (");
      ctx.indent++;
      String thenTmpVar = appendChildAsNewTmpVar(children[1], 1, ctx, false, false, -1, ctx.tmpVar);
      sql.append(")");
      // When the parent gave no tmp var, the then-branch's variable becomes the context's. The
      // else branch below is handed the same name, so both branches assign one variable.
      if (ctx.tmpVar == null) ctx.tmpVar = thenTmpVar;

      // need an implicit null?
      if (children.length > 2) {
        // The indent was raised for the then-body, so indent-1 lines "else" up with "then".
        appendNewline(ctx.indent-1);
        sql.append("else (");
        appendChildAsNewTmpVar(children[2], 2, ctx, false, false, -1, thenTmpVar);
        sql.append(")");
      }

      sql.append(" end");
      ctx.indent--;
    }

    private void translateSwitchOp(MongoSwitchOp switchOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = switchOp.getChildExpressions();
      // The children are when/then pairs followed by the default as the last element. For example,
      // 5 children give pairs (0,1) and (2,3), and child 4 is the default.
      MongoExpression defaultExpr = children[children.length-1];
      String tmpVar = reserveTmpVar(ctx);

      // $switch begin
      beginOpComment("$switch", false, true, ctx.indent);

      for (int i = 0; i < children.length-1; i+=2) {

        sql.append(i == 0 ? "case when '" : "     when '");

        visitChild(children[i], i, ctx);

        // The child tmp-var map must already exist, because visitChild reads it too. A precomputed
        // condition arrives as a bare variable, so it is compared with true to form a predicate.
        if (ctx.childTmpVars.get(i) != null) sql.append(" == true");
        sql.append("'");

        appendNewline(ctx.indent);
        sql.append("     then (set '").append(tmpVar).append("' = ");

        appendChildAsPath(children[i+1], i+1, ctx);
        sql.append(")");
        appendNewline(ctx.indent);
      }

      if (defaultExpr != null) {
        sql.append("else (set '").append(tmpVar).append("' = ");
        appendChildAsPath(defaultExpr, children.length-1, ctx);
        sql.append(") end");
      }

      // $switch end
      endOpComment("$switch", true, false, ctx.indent);
    }

    private void translateConvertOp(MongoConvertOp convertOp, TranslationContext ctx) throws MongoSodaException {

      MongoExpression[] children = convertOp.getChildExpressions();

      switch (convertOp.getOpType()) {
        case 1: {
          // check whether the input is a number
          String tmpVar = reserveTmpVar(ctx);
          sql.append("set '").append(tmpVar).append("' = ");
          appendChildAsPath(children[0], 0, ctx);
          sql.append(",");
          appendNewline(ctx.indent);
          sql.append("case when '$?(")
             .append(tmpVar)
             .append(".type() in (\"number\", \"double\", \"float\"))'");
          appendNewline(ctx.indent);
          // Both branches overwrite the tmp var that held the input, so after this case it holds
          // only true or false.
          sql.append("then (set '")
             .append(tmpVar)
             .append(is23aiOrNewer() ? "' = PATH 'true')" : "' = json_scalar(true))");
          appendNewline(ctx.indent);
          sql.append("else (set '")
             .append(tmpVar)
             .append(is23aiOrNewer() ? "' = PATH 'false') end" : "' = json_scalar(false)) end");
          break;
        }

        case 2:
          sql.append("toBoolean(");
          visitChild(children[0], 0, ctx);
          sql.append(", \"lax\")");
          break;
        case 3:
          sql.append("toDateTime(");
          visitChild(children[0], 0, ctx);
          sql.append(")");
          break;
        case 5:
          sql.append("double(");
          visitChild(children[0], 0, ctx);
          sql.append(")");
          break;
        case 6:
          // Conversion to int or long is only emitted when is23aiOrNewer() holds. Otherwise it is
          // reported as unsupported.
          if (!is23aiOrNewer()) throw exprNotSupported(convertOp);
          sql.append("toInteger(");
          visitChild(children[0], 0, ctx);
          sql.append(", \"int\")");
          break;
        case 7:
          if (!is23aiOrNewer()) throw exprNotSupported(convertOp);
          sql.append("toInteger(");
          visitChild(children[0], 0, ctx);
          sql.append(", \"long\")");
          break;
        case 8:
          sql.append("toBinary(");
          visitChild(children[0], 0, ctx);
          sql.append(", \"id\")");
          break;
        case 9:
          // Inside a predicate, the string() result is bound to a tmp var by a set statement.
          // Elsewhere it is emitted inline. The closing quote below matches this choice.
          if (ctx.isInPredicate) {
            String tmpVar = reserveTmpVar(ctx);
            sql.append("set '").append(tmpVar).append("' = PATH '");
          }
          sql.append("string(");
          visitChild(children[0], 0, ctx);
          sql.append(ctx.isInPredicate ? ")'" : ")");
          break;
        case 10:
          // use type2(arg0) and length(arg0) to determine the underline type of the
          // arg, but arg0 is EXPR, so we need a temp var to hold the result of the arg first.
          String tmpVar = reserveTmpVar(ctx);
          String localTmpVar = reserveTmpVar(ctx, true);
          sql.append("set '").append(localTmpVar).append("' = PATH '");
          visitChild(children[0], 0, ctx);
          sql.append("',");
          appendNewline(ctx.indent);

          sql.append("set '").append(tmpVar).append("' = PATH 'decode(type2(")
             .append(localTmpVar).append("),")
             .append("\"boolean\",\"bool\",");
          appendNewline(ctx.indent+1);
          sql.append("\"id\", decode(length(")
             .append(localTmpVar).append(", \"bytes\"), 12, \"objectId\",\"binData\"),");
          appendNewline(ctx.indent+1);
          sql.append("\"float\", \"double\", \"daysecondInterval\", \"string\",");
          appendNewline(ctx.indent+1);
          sql.append("\"yearmonthInterval\", \"string\", \"timestamp\", \"date\",");
          appendNewline(ctx.indent+1);
          sql.append("\"binary\", \"binData\", \"timestamp with time zone\", \"date\", type2(")
             .append(localTmpVar).append("))'");
          break;
        default:
          throw exprNotSupported(convertOp);
      }
    }

    private void translateMergeObj(MongoMergeObjectOp mergeObj, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = mergeObj.getChildExpressions();
      String tmpVar = reserveTmpVar(ctx);

      // The result starts as an empty object, and each child is merged into it in argument order.
      // With no children, the result is just the empty object.
      sql.append("set '").append(tmpVar).append("' = PATH 'newObject()'");

      for (int i = 0; i < children.length; i++) {
        sql.append(",");
        appendNewline(ctx.indent);
        sql.append("merge '").append(tmpVar).append("' = ");
        appendChildAsPath(children[i], i, ctx);
        sql.append(" ignore on empty");  // TODO: maybe need json_value for this
      }
    }

    private void translateSortArrayOp(MongoSortArrayOp sortArrayOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = sortArrayOp.getChildExpressions();
      BsonValue sortBy = sortArrayOp.getSortBy();
      String tmpVar = reserveTmpVar(ctx);

      // step 1: get the array input
      sql.append("set '").append(tmpVar).append("' = ");
      appendChildAsPath(children[0], 0, ctx);

      // step 2: sort array
      sql.append(",");
      appendNewline(ctx.indent);
      sql.append("sort '").append(tmpVar).append("' ");

      // A number sorts ascending when its integer part is positive. Zero, negatives and fractions
      // below 1 sort descending; for example, 0.5 truncates to 0 and gives "desc".
      if (sortBy.isNumber()) {
        // group 1: number
        sql.append(sortBy.asNumber().intValue() > 0 ? "asc" : "desc");
      } else {
        // group 2: object
        sql.append("order by ");
        // Any sortBy that is neither a number nor a document makes asDocument() throw. Every field
        // value must be numeric, or asNumber() throws.
        BsonDocument bsonDoc = sortBy.asDocument();
        Set<Map.Entry<String, BsonValue>> sortEntries = bsonDoc.entrySet();
        boolean first = true;
        for (Map.Entry<String, BsonValue> entry : sortEntries) {
          String key = entry.getKey();
          boolean ascending = entry.getValue().asNumber().intValue() > 0;
          if (first) {
            first = false;
          } else {
            sql.append(", ");
          }
          // Single quotes in the key are doubled so the path stays a valid SQL string literal.
          // Keys are emitted in the document's entry order.
          sql.append("'$.").append(key.replace("'", "''")).append(ascending ? "' asc" : "' desc");
        }
      }

      if (is23aiOrNewer())
        sql.append(" null on missing ignore on empty");
    }

    // Methods to output various checks

    // check if the value of 'inputTmpVar' is null
    private void appendNullInputCheck(final String tmpVar, final String inputTmpVar, final TranslationContext ctx) {
      // TODO: make this a verbatim helper function
      sql.append("case when '")
         .append(inputTmpVar)
         .append(" == null || !exists(")
         .append(inputTmpVar)
         .append(".asis())'");
      appendNewline(ctx.indent);
      sql.append("then ( set '")
         .append(tmpVar)
         .append("' = path 'null')");
      appendNewline(ctx.indent);
      // The "else (" is left open. The caller must emit the non-null branch and close it with ")
      // end".
      sql.append("else (");
    }

    // check if the value of 'inputTmpVar' is an array.
    private void appendArrayInputCheck(final String opName, final String tmpVar,
                                       final String inputTmpVar, final TranslationContext ctx) {

      // check if the input (converted to true/false) is an array; skip the null value here
      sql.append("check 'nvl(unwrap(").append(inputTmpVar).append("), true)' else '");
      sql.append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName));
      sql.append("',");
      appendNewline(ctx.indent);
      appendNullInputCheck(tmpVar, inputTmpVar, ctx);
    }

    // check if the value of 'tmpVar' is an array.
    private void appendArrayInputCheck(final String opName, final String tmpVar,
                                       final TranslationContext ctx) {
      // Unlike the four-argument overload, this check does not exempt null explicitly.
      sql.append("check '")
         .append(tmpVar)
         .append(".type() == \"array\"' else '")
         .append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName))
         .append("',");
      appendNewline(ctx.indent);
    }

    // check if the value of 'tmpVar1' and 'tmpVar2' are strings
    private void appendStringInputCheck(final String opName,
                                        final String tmpVar1, final String tmpVar2,
                                        final int indent, final boolean allowNull) {
      // With allowNull, a null in either variable passes. Without it, both variables must be
      // strings.
      if (allowNull)
        sql.append("check '(")
           .append(tmpVar1)
           .append(" == null || ")
           .append(tmpVar1)
           .append(".type() == \"string\") && (")
           .append(tmpVar2)
           .append(" == null || ")
           .append(tmpVar2)
           .append(".type() == \"string\")' else '");
      else
        sql.append("check '")
           .append(tmpVar1)
           .append(".type() == \"string\" && ")
           .append(tmpVar2)
           .append(".type() == \"string\"' else '");

      sql.append(MongoMessage.PSH_OP_NON_STRING_INPUT.get(opName))
         .append("',");
      appendNewline(indent);
    }

    // check if the value of 'tmpVar' is a non-negative number
    private void appendIntegerInputCheck(final String opName, final String tmpVar, final int indent) {
      // By default zero is accepted and negatives are rejected.
      appendIntegerInputCheck(opName, tmpVar, indent, true, false);
    }

    // check if the value of 'tmpVar' is a number, optionally non-negative and/or non-zero
    private void appendIntegerInputCheck(final String opName, final String tmpVar, final int indent,
                                         boolean nonNegative, boolean nonZero) {

      sql.append("check '")
         .append(tmpVar)
         .append(" != null && ")
         .append(tmpVar)
         .append(".type() == \"number\"");

      if (nonNegative || nonZero) {
        sql.append(" && ").append(tmpVar);
        // Both flags give "> 0", nonZero alone gives "!= 0", and nonNegative alone gives ">= 0".
        // With neither flag, only the null and number checks remain.
        if (nonNegative && nonZero)
          sql.append(" > 0");
        else
          sql.append(nonZero ? " != " : " >= ").append("0");
      }

      sql.append("' else '")
         .append(MongoMessage.PSH_OP_INVALID_ARGS.get(opName))
         .append("',");
      appendNewline(indent);
    }

    private void visitChild(MongoExpression child, int childIdx,
                            TranslationContext ctx) throws MongoSodaException {
      // Defaults: no parentheses, no forced tmp var and no join op.
      visitChild(child, childIdx,ctx, false);
    }

    private void visitChild(MongoExpression child, int childIdx,
                            TranslationContext ctx, boolean parentheses) throws MongoSodaException {
      visitChild(child, childIdx, ctx, parentheses, false);
    }

    private void visitChild(MongoExpression child, int childIdx,
                            TranslationContext ctx, boolean parentheses, boolean forceTmpVar) throws MongoSodaException {
      visitChild(child, childIdx, ctx, parentheses, forceTmpVar, null);
    }

    private void visitChild(MongoExpression child, int childIdx,
                            TranslationContext ctx, boolean parentheses, boolean forceTmpVar, 
                            String jtOp) throws MongoSodaException {

      // A child already computed into a tmp var is referenced by name rather than translated
      // again.
      String childTmpVar = ctx.childTmpVars.get(childIdx);

      if (childTmpVar != null) { // re-use tmp var
        if (forceTmpVar) {  // force tmp var
          sql.append("set '").append(ctx.tmpVar).append("' = PATH '");
        }
        sql.append(childTmpVar);
      } else { // visit child
        if (forceTmpVar) { //force tmp var
          // literal and path expr are assigned directly; other expressions get a tmp var on the fly
          if (child.getExpressionType() == MongoExpression.ExpressionType.LITERAL ||
              child.getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR) {
            sql.append(jtOp != null ? jtOp : "set");
            sql.append(" '").append(ctx.tmpVar).append("' = PATH '");
          } else {
            // A non-literal, non-path child is first evaluated into its own tmp var. That var is
            // registered under the child index so later visits reuse it, and its value is then
            // assigned to ctx.tmpVar. The caller closes the final quote.
            childTmpVar = reserveTmpVar(ctx, true);
            ctx.childTmpVars.put(childIdx, childTmpVar);
            sql.append("set '").append(childTmpVar).append("' = PATH '");
          }
        }

        // Literals and paths are never wrapped in parentheses.
        if (parentheses && child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
            child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR)
          sql.append("(");

        // Visit child
        translateExprInternal(child);

        if (parentheses &&
            child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
            child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR)
          sql.append(")");

        if (forceTmpVar && child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
            child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR) {
          sql.append("',");
          appendNewline(ctx.indent);
          sql.append(jtOp != null ? jtOp : "set");
          sql.append(" '").append(ctx.tmpVar).append("' = PATH '").append(childTmpVar);
        }
      }
    }

    private void setChildrenTmpVars(MongoExpression[] children, TranslationContext parentCtx) throws MongoSodaException {

      if (parentCtx.childTmpVars == null) {
        parentCtx.childTmpVars = new HashMap<>();
      }
      boolean first = true;
      MongoExpression child;
      MongoExpression parent = parentCtx.expr;
      for (int i = 0; i < children.length; i++) {
        child = children[i];
        if (child != null) {
          // These parents keep all children, or all but the leading ones, inline. The method
          // returns mid-loop, so children registered before the return stay precomputed.
          if (hasNestedPath(parent)) return;
          // For a cond op, only the condition at index 0 is precomputed.
          if (isCondOp(parent) && i > 0)
            return;
          if (isLetOp(parent))
            return;
          // For indexOfArray, only children 0 and 1 are precomputed.
          if ((isIndexOfArray(parent) && i > 1) ||
               isIndexOfCPOp(parent))
            return;

          // Each non-simple child is translated ahead of the parent's own statement. The
          // statements are separated by commas, and each child's tmp var is recorded under its
          // index.
          if (!isSimpleExpression(child, false, parentCtx.isInPredicate)) {
            if (first) {
              first = false;
              reserveTmpVar(parentCtx); // potential dup of parent tmp var
            } else {
              sql.append(",");
              appendNewline(parentCtx.indent);
            }
            TranslationContext childCtx = translateExprInternal(child);
            // childCtx.tmpVar could be same as parent
            parentCtx.childTmpVars.put(i, childCtx.tmpVar);
          }
        }
      }
    }

    private String appendChildAsNewTmpVar(MongoExpression child, int childIdx,
                                           TranslationContext parentCtx, boolean newlineBefore, boolean newLineAfter)
        throws MongoSodaException {
      // Defaults: no indent override and no tmp var to reuse.
      return appendChildAsNewTmpVar(child, childIdx, parentCtx, newlineBefore, newLineAfter, -1, null);
    }

    private String appendChildAsNewTmpVar(MongoExpression child, int childIdx,
                                          TranslationContext parentCtx, boolean newlineBefore, boolean newLineAfter,
                                          int indentOverride, String reuseTmpVar) throws MongoSodaException {
      // The added false is the extra boolean argument of the full overload.
      return appendChildAsNewTmpVar(child, childIdx, parentCtx, false, newlineBefore, newLineAfter, indentOverride, reuseTmpVar); 
    }
 }
}
