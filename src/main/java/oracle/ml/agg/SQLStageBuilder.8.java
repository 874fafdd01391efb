package oracle.ml.agg;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoRandOp;

/**
 * Holds the translation tools
 * for generating the SQL queries
 * corresponding to the pipeline
 */
public class SQLStageBuilder {

  private StringBuilder sql;

  /**
   * Level of bind support a translation may use; case 1 forces SQL when the server is older than
   * 23ai.
   */
  enum BindType {
    SQL, JSON
  }

  /**
   * Contains the context actions
   * to be performed while translating
   * the agg syntax into json_table
   */
  private class MongoExpressionSqlTranslator {

    /**
     * Contains the values and actions needed to 
     * be carried out by the translator itself, along
     * with values used to share data with deeper
     * translation based on recursion
     */
    private class TranslationContext {
      // The parent context giving link
      // to where this has originated
      private TranslationContext parent;
      // The mongo expression current being
      // evaluated
      private MongoExpression expr;
      // The indentation to be opted in the
      // query
      private int indent;
      // In case there is any action needed
      // to be carried out, tmp var holder
      // to be used to keep the value later
      // for use by upper expressions
      private String tmpVar;
      // If there are children available,
      // there holder of tmp var by order in
      // the current processed expression
      private Map<Integer, String> childTmpVars;
      // When a tmp var is reused, holds the
      // nam of this tmp var
      private String reuseTmpVar;
      // Variables set in the current expressions as
      // $-prefixed vars to be referred by
      // other children expressions, mapping
      // name to sql variable
      private Map<String, String> exprVarsMap;
      // Determining the level of bind var support
      // (e.g., set op supporting json vs paths)
      private BindType bindType;
      
      
      private boolean isInPredicate = false;

      /**
       * Check if all the children expressions
       * do not have any tmp vars associated
       *
       * @return Whether all children
       *         exprs are simple
       */
      private boolean allChildrenSimple() {
        // A null map and an empty map both mean that no child needed a tmp var.
        return childTmpVars == null || childTmpVars.isEmpty();
      }
    }

    /**
     * Translate array operators
     *
     * @param arrayOp The operator to translate (starting with $, such as $map)
     * @param ctx     The translation context
     * @throws MongoSodaException When running the translation steps of the
     *                            expression
     */
    private void translateArrayOp(MongoArrayOp arrayOp, TranslationContext ctx) throws MongoSodaException {
      // Used only as the operator name in integer input checks.
      String opName = arrayOp.getOp();
      MongoExpression[] children = arrayOp.getChildExpressions();

      switch (arrayOp.getOpType()) {
        case 0: { // $filter
          beginOpComment("$filter", false, true, ctx.indent);
          MongoExpression input = children[0];
          String as = arrayOp.getName();
          String asVar = escapeSqlStringLiteral("$" + as);
          // Registered before the condition is translated so that the condition can refer to the
          // $as variable.
          addExprVar(as, asVar, ctx);
          MongoExpression cond = children[1];

          // The result tmp var is reserved before the input is translated, so the input child gets
          // a separate tmp var.
          String tmpVar = reserveTmpVar(ctx);
          String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);

          int indent;
          // Older servers get no array input check and stay at the same indent; 23ai and newer
          // wrap the body in a check that is closed by the ") end" below.
          if (!is23aiOrNewer()) {
            indent = ctx.indent;
          } else {
            indent = ctx.indent + 1;
            appendArrayInputCheck("$filter", tmpVar, inputTmpVar, ctx);
            appendNewline(indent);
          }

          sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
          appendNewline(indent);
          sql.append("nested path '").append(inputTmpVar).append("[*]' (");
          appendNewline(indent + 1);
          //  "set '$asvar' = @"
          sql.append("set '").append(asVar).append("' = PATH '@'");
          // The condition is translated inside the nested path, one level deeper, so '@' is the
          // current element.
          String condTmpVar = appendChildAsNewTmpVar(cond, 1, ctx, true, true, indent + 1, null);
          // Append the current element only when the condition holds
          sql.append("case when '@?(").append(condTmpVar).append(" == true)'");
          appendNewline(indent + 1);
          sql.append("then (append '").append(tmpVar).append("'= PATH '@') end");
          // Closes the nested path, and on 23ai also the input check opened above.
          if (!is23aiOrNewer()) {
            sql.append(" )");
          } else {
            appendNewline(indent);
            sql.append(")");
            appendNewline(ctx.indent);
            sql.append(") end");
          }
          // A limit of zero or less keeps every match; a limit of 2 emits slice(tmp, 0, 2) after
          // filtering.
          if (arrayOp.getLimit() > 0) {
            sql.append(",");
            appendNewline(ctx.indent);
            sql.append("set '").append(tmpVar).append("' = PATH '")
                    .append("slice(").append(tmpVar).append(", 0, ")
                    .append(arrayOp.getLimit()).append(")'");
          }
          endOpComment("$filter", true, false, ctx.indent);
          break;
        }
        case 1: {

          if (!is23aiOrNewer()) {
            // Older servers get SQL-level binds only for this operator.
            ctx.bindType = BindType.SQL;
          }

          String tmpVar = reserveTmpVar(ctx);
          // The local tmp var holds the raw index; the result is true when indexOf returns zero or
          // more.
          String localTmpVar = reserveTmpVar(ctx, true);

          sql.append("set '").append(localTmpVar).append("' = PATH 'indexOf(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")',");
          appendNewline(ctx.indent);
          sql.append("set '").append(tmpVar).append("' = PATH '").append(localTmpVar).append(" >= 0'");
          break;
        }
        case 2: {
          if (!is23aiOrNewer()) {
            throw exprNotSupported(arrayOp);
          }

          String tmpVar = reserveTmpVar(ctx);

          // Only two optional arguments fit here, so children must number at most four.
          String[] localTmpVars = new String[2];

          for (int i = 2; i < children.length; i++) {
            localTmpVars[i - 2] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
          }

          // Each optional argument is integer-checked only when it is present.
          if (children.length > 2) {
            appendIntegerInputCheck(opName, localTmpVars[0], ctx.indent);
          }
          if (children.length > 3) {
            appendIntegerInputCheck(opName, localTmpVars[1], ctx.indent);
          }
          sql.append("set '").append(tmpVar).append("' = PATH 'indexOf(");
          for (int i = 0; i < children.length; i++) {
            if (i > 0) {
              sql.append(", ");
            }
            // With start 2 and end 5 this emits 5-2, a length of 3.
            if (i == 3) {
              // Fourth argument is passed as end minus start
              sql.append(localTmpVars[1]).append("-").append(localTmpVars[0]);
            } else if (i == 2) {
              sql.append(localTmpVars[0]);
            } else {
              visitChild(children[i], i, ctx);
            }
          }
          sql.append(")'");
          break;
        }
        case 3: {
          // The result tmp var is reserved even though its name is not used in the text emitted
          // here.
          reserveTmpVar(ctx);
          visitChild(children[0], 0, ctx, false, true);
          // The trailing quote closes the path literal that the child visit leaves open.
          sql.append(".type() == \"array\"'");
          break;
        }
        case 4: { // $map
          beginOpComment("$map", false, true, ctx.indent);
          MongoExpression input = children[0];
          String as = arrayOp.getName();
          String asVar = escapeSqlStringLiteral("$" + as);
          MongoExpression in = children[1];

          String tmpVar = reserveTmpVar(ctx);
          String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);

          int indent;
          if (!is23aiOrNewer()) {
            indent = ctx.indent;
          } else {
            indent = ctx.indent + 1;
            appendArrayInputCheck("$map", tmpVar, inputTmpVar, ctx);
            appendNewline(indent);
          }

          sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
          appendNewline(indent);
          sql.append("nested path '").append(inputTmpVar).append("[*]' (");
          appendNewline(indent + 1);
          //  "set '$asvar' = @"
          sql.append("set '").append(asVar).append("' = PATH '@'");

          // Unlike $filter, the variable is registered after the '@' binding is emitted, but still
          // before the 'in' child is translated.
          addExprVar(as, asVar, ctx);

          // 'in' is evaluated per element, one level deeper, and its result is appended to the
          // output array.
          String inTmpVar = appendChildAsNewTmpVar(in, 1, ctx, true, true, indent + 1, null);
          sql.append("append '").append(tmpVar).append("' = PATH '")
                  .append(inTmpVar).append("'");

          if (!is23aiOrNewer()) {
            sql.append(")");
          } else {
            appendNewline(indent);
            sql.append(")");
            appendNewline(ctx.indent);
            sql.append(") end");
          }
          endOpComment("$map", true, false, ctx.indent);
          break;
        }
        case 5: {
          sql.append("mergeFields(");
          visitChild(children[0], 0, ctx);
          // Fields are read from each element's "k" and "v" entries.
          sql.append(", \"k\", \"v\")");
          break;
        }
        case 6: {

          String tmpVar = reserveTmpVar(ctx);
          String start = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
          // All three arguments are translated with child index 0.
          String end = appendChildAsNewTmpVar(children[1], 0, ctx, false, true);
          appendIntegerInputCheck(opName, start, ctx.indent, false, false);
          appendIntegerInputCheck(opName, end, ctx.indent, false, false);
          String step = null;
          if (children.length > 2) {
            step = appendChildAsNewTmpVar(children[2], 0, ctx, false, true);
            // The step check is called with different flags from the start and end checks.
            appendIntegerInputCheck(opName, step, ctx.indent, false, true);
          }

          sql.append("set '").append(tmpVar).append("' = PATH '")
                  .append("generate(")
                  .append(start).append(", ").append(end);
          // Without a step argument the step defaults to 1, e.g. generate(0, 3, 1).
          if (children.length < 3) {
            sql.append(", 1");
          } else {
            sql.append(", ").append(step);
          }
          sql.append(")'");
          break;
        }
        case 7: { // $reduce

          beginOpComment("$reduce", false, true, ctx.indent);
          MongoExpression input = children[0];
          MongoExpression initialValue = children[1];
          MongoExpression in = children[2];
          String tmpVar = reserveTmpVar(ctx);
          String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
          int indent;
          String valueTmpVar;
          // Older servers evaluate the initial value at the outer indent; 23ai evaluates it inside
          // the array input check.
          if (!is23aiOrNewer()) {
            indent = ctx.indent;
            valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true);
          } else {
            indent = ctx.indent + 1;
            appendArrayInputCheck("$reduce", tmpVar, inputTmpVar, ctx);
            appendNewline(ctx.indent + 1);
            valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true, indent, null);
          }

          // Inside 'in', $$value names the accumulator tmp var and $$this names the current
          // element '@'.
          addExprVar("value", valueTmpVar, ctx);
          addExprVar("this", "@", ctx);

          sql.append("nested path '").append(inputTmpVar).append("[*]' (");
          appendNewline(indent + 1);

          // An object-valued 'in' updates each field of the accumulator separately rather than
          // replacing it as a whole.
          if (in.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
            MongoObjectExpr objExpr = (MongoObjectExpr) in;
            int i = 0;
            for (Map.Entry<String, MongoExpression> e : objExpr.getEntries()) {
              if (i > 0) {
                sql.append(",");
                appendNewline(indent + 1);
              }
              i++;
              // Simple values are written directly as a path; other values are first computed into
              // their own tmp var.
              if (isSimpleExpression(e.getValue(), ctx)) {
                sql.append("set '").append(valueTmpVar).append(".");
                appendQuotedPathIdentifier(e.getKey());
                sql.append("' = ");
                appendChildAsPath(e.getValue());
              } else {
                String inTmpVar = appendChildAsNewTmpVar(e.getValue(), 2, ctx, true,
                      false, true, indent + 1, null);

                sql.append("set '").append(valueTmpVar).append(".");
                appendQuotedPathIdentifier(e.getKey());
                sql.append("' = PATH '").append(inTmpVar).append("'");
              }
            }
          } else {
            if (isSimpleExpression(in, ctx)) {
              sql.append("set '").append(valueTmpVar).append("' = ");
              appendChildAsPath(in);
            } else {
              String inTmpVar = appendChildAsNewTmpVar(in, 2, ctx, true,
                      false, true, indent + 1, null);
              sql.append("set '").append(valueTmpVar).append("' = PATH '")
                      .append(inTmpVar).append("'");
            }
          }

          appendNewline(indent);
          sql.append("),");
          appendNewline(indent);
          // The accumulated value becomes the result only after every element has been visited.
          sql.append("set '").append(tmpVar)
                  .append("' = PATH '").append(valueTmpVar).append("'");
          if (is23aiOrNewer()) {
            appendNewline(ctx.indent);
            sql.append(") end");
          }

          endOpComment("$reduce", true, false, ctx.indent);
          break;
        }
        case 8: {
          String tmpVar = reserveTmpVar(ctx);
          sql.append("set '").append(tmpVar).append("' = ");
          appendChildAsPath(children[0], 0, ctx);
          sql.append(",");
          appendNewline(ctx.indent);
          sql.append("sort ").append("'").append(tmpVar)
                  .append(is23aiOrNewer() 
                          ? "' reverse null on missing ignore on empty" : "' reverse");
          break;
        }
        case 9: { // $size
          String tmpVar = reserveTmpVar(ctx);
          visitChild(children[0], 0, ctx, false, true);
          // On 23ai the array is first stored in the tmp var so the input check can run before
          // size() is taken.
          if (!is23aiOrNewer()) {
            sql.append(".size()'");
          } else {
            sql.append("',");
            appendNewline(ctx.indent);
            appendArrayInputCheck("$size", tmpVar, ctx);
            sql.append("set '").append(tmpVar).append("' = PATH '")
                    .append(tmpVar).append(".size()'");
          }
          break;
        }
        case 10: {
          sql.append("slice(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          // The two-argument form passes null as the start, giving slice(arr, null, n).
          if (children.length == 2) {
            sql.append("null, ");
            visitChild(children[1], 1, ctx);
          } else {
            visitChild(children[1], 1, ctx);
            sql.append(", ");
            visitChild(children[2], 2, ctx);
          }
          sql.append(")");
          break;
        }
        case 11: { // $zip
          boolean isLongest = arrayOp.isLongest();
          MongoExpression defaults = arrayOp.getDefaults();
          String tmpVar = reserveTmpVar(ctx);
          List<String> arrayTmpVars = new ArrayList<>();
          // With defaults, every input is padded to the largest input size; sizes 2 and 3 pad the
          // first array to 3 using defaults[0].
          if (defaults != null) {
            beginOpComment("$zip", false, true, ctx.indent);

            String sizeTmpVar = reserveTmpVar(ctx, true);
            String defaultsTmpVar = appendChildAsNewTmpVar(defaults, -1, ctx, false, true);

            sql.append("set '").append(sizeTmpVar).append("' = PATH 'greatest(");
            for (int i = 0; i < children.length; i++) {
              if (i > 0) {
                sql.append(", ");
              }
              visitChild(children[i], i, ctx);
              sql.append(".size()");
            }
            sql.append(")'");

            for (int i = 0; i < children.length; i++) {
              sql.append(",");
              appendNewline(ctx.indent);
              String arrTmpVar = reserveTmpVar(ctx, true);
              arrayTmpVars.add(arrTmpVar);
              sql.append("let '").append(arrTmpVar).append("' = PATH 'padArray(");
              visitChild(children[i], i, ctx);
              sql.append(", ").append(sizeTmpVar).append(", ");
              // Element i of the defaults array pads input i, so defaults must have one entry per
              // input.
              sql.append(defaultsTmpVar).append("[").append(i).append("])'");
            }
            sql.append(",");
            appendNewline(ctx.indent);
          }

          sql.append("set '").append(tmpVar).append("' = PATH '");
          for (int i = 0; i < children.length; i++) {
            if (i == 0) {
              // useLongestLength selects pivotArrays; otherwise rotateArrays is used.
              sql.append(isLongest ? "pivotArrays(" : "rotateArrays(");
            } else {
              sql.append(", ");
            }
            if (defaults == null) {
              visitChild(children[i], i, ctx);
            } else {
              sql.append(arrayTmpVars.get(i));
            }
          }
          sql.append(")'");
          if (defaults != null) {
            endOpComment("$zip", true, false, ctx.indent);
          }
          break;
        }
        case 12: {
          // Older servers inline elementAt; 23ai assigns it to a tmp var, and an empty result is
          // ignored.
          if (!is23aiOrNewer()) {
            sql.append("elementAt(");
          } else {
            String tmpVar = reserveTmpVar(ctx);
            sql.append("set '").append(tmpVar).append("' = PATH '")
                    .append("elementAt(");
          }
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(!is23aiOrNewer() ? ")" : ")' ignore on empty");
          break;
        }
        case 13: {
          // With no inputs the result is an empty array.
          if (children.length == 0) {
            sql.append("newArray()");
          } else {
            for (int i = 0; i < children.length; i++) {
              if (i == 0) {
                sql.append("concatArrays(");
              } else {
                sql.append(", ");
              }
              visitChild(children[i], i, ctx);
            }
            sql.append(")");
          }
          break;
        }
        case 14: {
          String tmpVar = reserveTmpVar(ctx);
          // Older servers use [0]; 23ai uses elementAt with index 0, and an empty result is
          // ignored.
          if (!is23aiOrNewer()) {
            visitChild(children[0], 0, ctx, false, true);
            sql.append("[0]'");
          } else {
            sql.append("set '").append(tmpVar).append("' = PATH '")
                    .append("elementAt(");
            visitChild(children[0], 0, ctx);
            sql.append(", 0)' ignore on empty");
          }
          break;
        }
        case 15: {
          String tmpVar = reserveTmpVar(ctx);
          // Older servers use [last]; 23ai uses elementAt with index -1, and an empty result is
          // ignored.
          if (!is23aiOrNewer()) {
            visitChild(children[0], 0, ctx, false, true);
            sql.append("[last]'");
          } else {
            sql.append("set '").append(tmpVar).append("' = PATH '")
                    .append("elementAt(");
            visitChild(children[0], 0, ctx);
            sql.append(", -1)' ignore on empty");
          }
          break;
        }

        case 16: {
          sql.append("sliceFirst(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")");
          break;
        }
        case 17: {
          sql.append("sliceLast(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")");
          break;
        }
        // Any other operator type is rejected instead of being translated.
        default:
          throw exprNotSupported(arrayOp);
      }
    }

    /**
     * Translate random number generator operators
     *
     * @param expr The operator to translate
     * @param ctx  The translation context
     */
    private void translateRandOp(MongoRandOp expr, TranslationContext ctx) throws MongoSodaException {
      String tmpVar = reserveTmpVar(ctx);
      // There are no children; the value comes straight from dbms_random.
      sql.append("set '").append(tmpVar).append("' = dbms_random.value()");
    }

    
  }
}
