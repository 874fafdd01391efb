package oracle.ml.agg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoAccumulateOp;
import oracle.ml.agg.expr.MongoArrayExpr;
import oracle.ml.agg.expr.MongoDatePartsOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoIfNullOp;
import oracle.ml.agg.expr.MongoLetOp;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoObjectToArrayOp;
import oracle.ml.agg.expr.MongoPathExpr;
import org.bson.BsonValue;

public class SQLStageBuilder {
  private StringBuilder sql;

  /**
   * Pairs a literal value with the bind type that was active in its context when it was bound.
   */
  private static class ExpressionBind {
    ExpressionBind(BsonValue bindValue, BindType bindType) {
      this.bindValue = bindValue;
      this.bindType = bindType;
    }

    BsonValue bindValue;
    BindType bindType;
  }

  /**
   * Appends translated expression text to the enclosing builder's sql, and collects literal binds
   * in placeholder order.
   */
  private class MongoExpressionSqlTranslator {
    /* list of U scalar JSON values to bind */
    private List<ExpressionBind> exprBindValues;

    private class TranslationContext {
      /* parent for nested expressions */
      private TranslationContext parent;

      /* current expression being translated with this context */
      private MongoExpression expr;

      /*
       * current statement indent level
       *
       */
      private int indent;

      /*
       * name of the temp variable used for storing the output
       */
      private String tmpVar;

      /*
       * input temp vars of the child expressions of this expression after
       * recursively calling visitChild() on these children iff the children
       * are compound ops. Each binding in this map is a pair of child expr
       * index in the expr's children expr list and the tmp var holding
       * the value of the child expr's translation.
       */
      private Map<Integer, String> childTmpVars;

      /*
       * if reuseTmpVar is non-null, the caller of visitChild will reuse this
       * tmpVar of the parent and not re-allocate their own.
       */
      private String reuseTmpVar;
      /*
       * "$let" variables that are scoped to the child expressions of this
       * expression
       */
      private Map<String, String> exprVarsMap;

      /* type of bind variable to be used for UScalar JSON literals */
      private BindType bindType;

      /*
       * Some expressions can be "leaf" expressions evaluating to either a
       * scalar value directly or a tmp var containing their evaluation or they
       * can be compound expressions evaluating to a tmp var containing their
       * evaluation.
       */
      private boolean allChildrenSimple() {
        // True when no child tmp vars were recorded, whether the map is null or empty.
        return (childTmpVars == null || childTmpVars.isEmpty());
      }

      private boolean isInPredicate = false;
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw
     * exprNotSupported(...)". The message names the op when there is one, and otherwise the
     * expression type.
     */
    private MongoSodaException exprNotSupported(MongoExpression expr)
        throws MongoSodaException {

      if (expr.getOp() != null) {
        return new MongoSodaException(
            MongoMessage.PSH_OP_NOT_SUPPORT.get(expr.getOp()));
      }

      return new MongoSodaException(MongoMessage.PSH_EXPR_NOT_SUPPORT.get(expr
          .getExpressionType()));
    }
    

    private void translateLetOp(MongoLetOp letOp, TranslationContext ctx)
        throws MongoSodaException {
      MongoExpression children[] = letOp.getChildExpressions();
      String vars[] = letOp.getVarNames();

      beginOpComment("$let", false, true, ctx.indent);

      /*
       * check if the original expression being translated (parent of this let
       * expr) has told us to reuse their tmp var - e.g. if we are translating a
       * top-level $let expr directly under a $project, then we'll reuse the
       * $project's allocated var
       */
      String tmpVar = reserveTmpVar(ctx);

      /*
       * translate the let expressions and assign results to new locals tmp
       * variables
       */
      List<String> localTmpVars = new ArrayList<String>();
      // All let definitions are translated before any binding is added below. A definition
      // therefore cannot refer to a sibling let variable. Child i holds the value for vars[i], and
      // the last child is the 'in' expression.
      for (int i = 0; i < vars.length; i++) {
        String localTmpVar = appendChildAsNewTmpVar(children[i], i, ctx, false,
            true);
        localTmpVars.add(localTmpVar);
      }

      /*
       * now add the new local expr variable bindings
       */
      for (int i = 0; i < vars.length; i++) {
        addExprVar(vars[i], localTmpVars.get(i), ctx);
      }

      /*
       * now translate the 'in' expression and assign result to output var
       */
      String inTmpVar = appendChildAsNewTmpVar(children[children.length - 1],
          children.length - 1, ctx, false, true);
      // now write the result to our output tmpvar
      sql.append("set '").append(tmpVar).append("' = PATH '").append(inTmpVar)
          .append("'");

      endOpComment("$let", true, false, ctx.indent);
    }
    
    private void translateLiteral(MongoLiteralOp literalOp,
        TranslationContext ctx) {
      BsonValue value = literalOp.getValue();

      // A null literal is written inline and is never bound, so it uses up no $b number.
      if (value.isNull()) {
        sql.append("null");
      } else {
        exprBindValues.add(new ExpressionBind(value, ctx.bindType));
        // The placeholder number is read after the add, so numbering starts at 1 and $bN refers to
        // element N-1 of exprBindValues. Keep the add before the append.
        sql.append("$b" + exprBindValues.size());
      }

    }
    

    private void translatePathExpr(MongoPathExpr pathExpr,
        TranslationContext ctx) throws MongoSodaException {
      String[] steps = pathExpr.getSteps();
      String var = pathExpr.getVariable();

      // ROOT always maps to "$". CURRENT uses a bound variable when one exists and falls back to
      // "$". Any other variable must be bound, otherwise an error naming "$$" plus the variable is
      // thrown.
      switch (var) {
      case "ROOT":
        sql.append("$");
        break;

      case "CURRENT": {
        String current = lookupExprVar("CURRENT", ctx);
        if (current != null)
          sql.append(current);
        else
          sql.append("$");
        break;
      }

      default: {
        String varValue = lookupExprVar(var, ctx);
        if (varValue == null) {
          throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED
              .get("$$" + var));
        } else {
          sql.append(varValue);
        }
        break;
      }
      }

      // Each step is prefixed with "." and quoted. For example, ROOT with steps [a, b] gives $
      // then .a then .b, each quoted.
      for (int i = 0; i < steps.length; i++) {
        sql.append(".");
        appendQuotedPathIdentifier(steps[i]);
      }
    }

    private void translateAccumulateOp(MongoAccumulateOp accumulateOp,
        TranslationContext ctx) throws MongoSodaException {
      MongoExpression children[] = accumulateOp.getChildExpressions();
      MongoStageGroup.MongoAccumulator accumulator = accumulateOp
          .getAccumulator();
      String tmpVar = reserveTmpVar(ctx);

      // A null literal input short-circuits without visiting the child: $sum gives 0 and the other
      // accumulators give null.
      if (children[0].getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
        if (((MongoLiteralOp) children[0]).getValue().isNull()) {
          sql.append("set '").append(tmpVar).append("' = PATH '");
          sql.append(accumulator == MongoStageGroup.MongoAccumulator.$sum ? "0'" : "null'");
          return;
        }
      }
      

      visitChild(children[0], 0, ctx, false, true);

      // Iterates over the elements of the child's result, so the accumulator aggregates across the
      // array.
      sql.append("[*]");

      switch (accumulator) {
      case $sum:
        sql.append(".sum()'");
        // Do not return NULL if all the input values for $sum are NULL
        sql.append(", ").append(" case when '")
        .append(tmpVar)
        .append(" == null' then (set '")
        .append(tmpVar)
        .append("' = 0) end");
        break;
      case $avg:
        sql.append(".avg()'");
        break;
      case $max:
        sql.append(".max()'");
        break;
      case $min:
        // Only $min filters out nulls before aggregating. The other accumulators pass every
        // element of the array.
        sql.append("?(@ != null)" + ".min()'");
        break;

      default:
        throw exprNotSupported(accumulateOp);
      }
    }

    private void translateArrayExpr(MongoArrayExpr arrayExpr,
                                    TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] values = arrayExpr.getChildExpressions();
      // Inside a predicate, the constructor is assigned to a tmp var in a quoted PATH set. The
      // closing ")'" below must match this opening quote.
      if (ctx.isInPredicate) {
        String tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar)
            .append("' = PATH '");
      }
      
      sql.append("newArray(");
      
      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          sql.append(",");
        }
        visitChild(values[i], i, ctx);
      }
      
      sql.append(ctx.isInPredicate ? ")'" : ")");
    }
    
    private void translateObjectExpr(MongoObjectExpr objExpr,
                                     TranslationContext ctx) throws MongoSodaException {
      // Same predicate wrapping as translateArrayExpr. The closing ")'" below must match the
      // opening quote.
      if (ctx.isInPredicate) {
        String tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar)
                .append("' = PATH '");
      }
      
      sql.append("newObject(");
      
      // i is passed as the child index, counting entries in the order getEntries() returns them.
      int i = 0;
      for (Map.Entry<String, MongoExpression> entry : objExpr.getEntries()) {
        if (i > 0) {
          sql.append(",");
        }
        appendQuotedPathIdentifier(entry.getKey());
        sql.append(", ");
        
        visitChild(entry.getValue(), i, ctx);
        i++;
      }
      
      sql.append(ctx.isInPredicate ? ")'" : ")");
    }

    private void translateObjectToArrayOp(MongoObjectToArrayOp objToArrayOp,
        TranslationContext ctx) throws MongoSodaException {
      MongoExpression children[] = objToArrayOp.getChildExpressions();
      
      sql.append("keyValues(");
      visitChild(children[0], 0, ctx);
      // Entries are produced as objects with "k" and "v" fields.
      sql.append(", \"k\", \"v\")");
    }
    
    private void datePartOpSql(TranslationContext ctx, MongoExpression dateExpr,
        MongoExpression timeZoneExpr, String dateToObjectOption, String dateToObjField,
        String errorName, boolean checkForNull) throws MongoSodaException {
      // Separate tmp vars keep the raw input, the dateToObject result and the output distinct.
      String result = reserveTmpVar(ctx);
      String inputDate = reserveTmpVar(ctx, true);

      String dateToObjResult = reserveTmpVar(ctx, true);
      sql.append("set '").append(inputDate).append("' = PATH '");
      visitChild(dateExpr, 0, ctx);
      sql.append("',");
      appendNewline(ctx.indent);
      
      // With checkForNull, a null or missing input makes the result null and skips the type check.
      // Without it, a null input still passes the check, because the allowed types include "null".
      if (checkForNull) {
        sql.append("case when '").append(inputDate)
        .append(" == null || !exists(").append(inputDate).append(".asis())'");
        appendNewline(ctx.indent);
        sql.append("then ( set '").append(result).append("' = PATH 'null' )");
        appendNewline(ctx.indent);
        sql.append("else (");
        appendNewline(ctx.indent);
      }
      
      appendDateInputCheck(ctx, inputDate, errorName);
      setDateToObject(ctx, timeZoneExpr, dateToObjResult, inputDate, dateToObjectOption);
      appendNewline(ctx.indent);
      // dateToObjField is written as raw path text. "weekday + 1" therefore yields weekday plus
      // one (weekday 0 gives 1). nvl turns a null field into 0.
      sql.append("set '").append(result).append("' = PATH 'nvl(")
          .append(dateToObjResult).append(".").append(dateToObjField).append(" ,0)'");
      appendNewline(ctx.indent);
      
      if (checkForNull) {
        sql.append(") end");
      }
    }
    
    private void appendDateInputCheck(TranslationContext ctx, String inputTmpVar, String opr) 
        throws MongoSodaException {
      // Error text is built from the operator name prefixed with "$", for example "$dayOfWeek".
      sql.append("check '").append(inputTmpVar).append(".type() in (\"null\", \"date\", \"timestamp\", \"timestamp with time zone\", \"binary\")'  else '");
      sql.append(MongoMessage.PSH_OP_NON_DATE_INPUT.get("$" + opr));
      sql.append("',");
      appendNewline(ctx.indent);
    }

    private void setDateToObject(TranslationContext ctx, MongoExpression timeZoneExpr,
        String localTmpVar, String inputTmpVar, String dateToObjectOption) throws MongoSodaException {
      if (timeZoneExpr == null) {
        sql.append("set '").append(localTmpVar).append("' = PATH ").append("'dateToObject(");
        appendToDateTime(inputTmpVar);
      } else {
        sql.append("set '").append(localTmpVar).append("' = PATH ").append("'dateToObject(setTimeZone(");
        appendToDateTime(inputTmpVar);
        sql.append(", ");
        // Index 2 matches the timezone position in the date op's child array.
        visitChild(timeZoneExpr, 2, ctx);
        sql.append(")");
      }
      
      if (dateToObjectOption != null) {
        sql.append(", ").append(dateToObjectOption);
      }
      
      sql.append(")',");
    }
  
    private void translateDatePartsOp(MongoDatePartsOp datePartsOp,
        TranslationContext ctx) throws MongoSodaException {
      // opType selects the operator. For 0 to 12, the errorName argument passed below names it. 13
      // is $dateToParts, 14 is $dateToString and 15 parses a date from a string.
      int opType = datePartsOp.getOpType();
      MongoExpression dateExpr = datePartsOp.getChildExpressions()[0];
      MongoExpression formatExpr = datePartsOp.getChildExpressions()[1];
      MongoExpression timeZoneExpr = datePartsOp.getChildExpressions()[2];
      MongoExpression onNullExpr = datePartsOp.getChildExpressions()[3];

      switch (opType) {
      case 0:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "weekday + 1", "dayOfWeek", false);
        break;
      case 1:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "day", "dayOfMonth", false);
        break;
      case 2:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "dayOfYear", "dayOfYear", false);
        break;
      case 3:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "hour", "hour", true);
        break;
      case 4:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoDayOfWeek", "isoDayOfWeek", false);
        break;
      case 5:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoWeek", "isoWeek", false);
        break;
      case 6:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoWeekYear", "isoWeekYear", false);
        break;
      case 7:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"millis\"", "millisecond", "millisecond", true);
        break;
      case 8:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "minute", "minute", true);
        break;
      case 9:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "month", "month", false);
        break;
      case 10:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "second", "second", true);
        break;
      case 11:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "week", "week", false);
        break;
      case 12:
        datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "year", "year", false);
        break;
      case 13: // $dateToParts
        String tmpVar = reserveTmpVar(ctx);
        String inputTmpVar = reserveTmpVar(ctx, true);
        String localTmpVar = reserveTmpVar(ctx, true);

        sql.append("set '").append(inputTmpVar).append("' = PATH '");
        visitChild(dateExpr, 0, ctx);
        sql.append("',");
        appendNewline(ctx.indent);
        appendDateInputCheck(ctx, inputTmpVar, "dateToParts");

        if (timeZoneExpr != null) {
          sql.append("set '").append(localTmpVar).append("' = PATH ").append("'setTimeZone(toDateTime(");
          sql.append(inputTmpVar).append("), ");
          visitChild(timeZoneExpr, 2, ctx);
          sql.append(")',");
          appendNewline(ctx.indent);
          sql.append("set '").append(tmpVar).append("' = PATH '");
          sql.append("dateToObject(").append(localTmpVar);
        } else {
          appendNewline(ctx.indent);
          sql.append("set '").append(tmpVar).append("' = PATH '");
          sql.append("dateToObject(toDateTime(").append(inputTmpVar).append(")");
        }

        // The iso flag chooses between the "iso_ms" and "millis" dateToObject options.
        if (datePartsOp.getiso8601()) {
          sql.append(", \"iso_ms\" ");
        } else {
          sql.append(", \"millis\" ");
        }
        sql.append(")'");

        break;
      case 14: // $dateToString
        String serializedDateVar = reserveTmpVar(ctx);
        String inputDateVar = reserveTmpVar(ctx, true);
        String formatVar = reserveTmpVar(ctx, true);

        sql.append("set '").append(inputDateVar).append("' = PATH '");
        visitChild(dateExpr, 0, ctx);
        sql.append("',");
        appendNewline(ctx.indent);
        

        // onNull replaces the output only when the input is null or missing. Formatting happens in
        // the else branch.
        if (onNullExpr != null) {
          sql.append("case when '").append(inputDateVar)
          .append(" == null || !exists(").append(inputDateVar).append(".asis())'");
          appendNewline(ctx.indent);
          sql.append("then ( set '").append(serializedDateVar).append("' = PATH '");
          visitChild(onNullExpr, 3, ctx);
          sql.append("')");
          appendNewline(ctx.indent);
          sql.append("else (");
          appendNewline(ctx.indent);
        }

        appendDateInputCheck(ctx, inputDateVar, "dateToString");

        if (formatExpr != null) {
          sql.append("set '").append(formatVar).append("' = PATH '");
          visitChild(formatExpr, 1, ctx);
          sql.append("',");
          appendNewline(ctx.indent);
        }

        // inputDateVar is overwritten in place, and only after appendDateInputCheck has tested the
        // type of the original value.
        sql.append("set '").append(inputDateVar).append("' = PATH ")
           .append("'toDateTime(").append(inputDateVar).append(")', ");
        if (timeZoneExpr != null) {
          appendNewline(ctx.indent);
          sql.append("set '").append(inputDateVar).append("' = PATH ")
             .append("'setTimeZone(").append(inputDateVar).append(", ");
          visitChild(timeZoneExpr, 2, ctx);
          sql.append(")',");
        }
        
        appendNewline(ctx.indent);
        sql.append("set '").append(serializedDateVar).append("' = PATH ")
           .append("'").append("formatDate(");
        sql.append(inputDateVar);
        
        if (formatExpr != null) {
          sql.append(", ").append(formatVar);
        }
        sql.append(")'").append(" ");

        /* Shift the day of week produced for %w and %u up by one */
        if (formatExpr != null) {
          sql.append(","); 
          appendNewline(ctx.indent);
          // The shift applies only when the whole format string is exactly "%w" or "%u". A
          // formatted "3" then becomes "4". Any other format is left unchanged.
          sql.append("case when '").append(formatVar).append("==\"%w\" || ")
          .append(formatVar).append("==\"%u\"'");
          appendNewline(ctx.indent);
          sql.append("then (");
          sql.append("set '").append(serializedDateVar)
             .append("' = PATH 'string(toInteger(").append(serializedDateVar).append(")+1)')");
          appendNewline(ctx.indent);
          sql.append("else () end");
        }
        
        if (onNullExpr != null) {
          appendNewline(ctx.indent);
          sql.append(") end");
        }

        break;
      case 15: // parse a date from a string
        String parsedDate = reserveTmpVar(ctx);
        // Child indexes here are counted from 1 and follow only the children present, so they do
        // not match the array positions used by the other cases. With every child present: date 1,
        // format 2, onNull 3, timezone 4. Without a format: date 1, onNull 2, timezone 3.
        int childIdx = 0;
        {
          sql.append("set '").append(parsedDate).append("' = PATH 'parseDate").append("(");
          visitChild(dateExpr, ++childIdx, ctx);
          if (formatExpr != null) {
            sql.append(", ");
            visitChild(formatExpr, ++childIdx, ctx);
          }
          sql.append(")'");
        }

        // onNull replaces a null or missing parse result. The timezone is added only in the else
        // branch.
        if (onNullExpr != null) {
          sql.append(",");
          appendNewline(ctx.indent);
          sql.append("case when '").append(parsedDate).append(" == null || !exists(")
          .append(parsedDate).append(".asis())'");
          appendNewline(ctx.indent);
          sql.append("then ( set '").append(parsedDate).append("' = PATH '");
          visitChild(onNullExpr, ++childIdx, ctx);
          sql.append("')");
          appendNewline(ctx.indent);          
          sql.append("else ( ");          
        }

        if (timeZoneExpr != null) {
          // With onNull present, the timezone step sits right after "else ( " and needs no
          // separator. Otherwise it follows the parseDate set and needs a comma.
          if (onNullExpr == null) {
            sql.append(",");
          }
          appendNewline(ctx.indent);
          sql.append("set '").append(parsedDate).append("' = PATH 'addTimeZone(").append(parsedDate).append(", ");
          visitChild(timeZoneExpr, ++childIdx, ctx);
          sql.append(")'");
        }

        if (onNullExpr != null) {
          sql.append(") end");
        }
        
        break;
      default:
        throw exprNotSupported(datePartsOp);
      }
    }

    private void translateIfNullOp(MongoIfNullOp ifNullOp,
        TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = ifNullOp.getChildExpressions();

      // Children are passed in their original order, so the first non-null value wins.
      sql.append("coalesce(");
      
      for (int i = 0; i < children.length; i++) {
        if (i > 0) {
          sql.append(", ");
        }
        
        visitChild(children[i], i, ctx);
      }
      
      sql.append(")");
    }
  }
}
