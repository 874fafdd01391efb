/*
 * Parses the argument of date operators: single date-part extractors, date-to-parts conversion,
 * and conversion between dates and strings. The constructor picks the accepted shape by op type
 * and stores the date, format, timezone and onNull expressions in fields, which
 * getChildExpressions returns in a fixed four-slot order. Document arguments go through
 * validateOpFields before their fields are read, and getSupportedFields supplies the allowed keys
 * for each op type.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoDatePartsOp extends MongoExpression {

	public static final int DAYOFWEEK     = 0;
	public static final int DAYOFMONTH    = 1;
	public static final int DAYOFYEAR     = 2;
	public static final int HOUR          = 3;
	public static final int ISODAYOFWEEK  = 4;
	public static final int ISOWEEK       = 5;
	public static final int ISOWEEKYEAR   = 6;
	public static final int MILLISECOND   = 7;
	public static final int MINUTE        = 8;
	public static final int MONTH         = 9;
	public static final int SECOND        = 10;
	public static final int WEEK          = 11;
	public static final int YEAR          = 12;
	public static final int DATETOPARTS   = 13;
	public static final int DATETOSTRING  = 14;
	public static final int DATEFROMSTRING = 15;

	/**
	 * Every op type from 0 to 15 has an entry, so getSupportedFields throws only for values
	 * outside that range.
	 */
	private static final Map<Integer, Set<String>> SUPPORTED_FIELDS;
	
	static {
		Map<Integer, Set<String>> m = new HashMap<>();
		m.put(DATEFROMSTRING, 	new HashSet<>(Arrays.asList("dateString", "format", "timezone", "onNull")));
		m.put(DATETOSTRING, 	new HashSet<>(Arrays.asList("date", "format", "timezone", "onNull")));
		m.put(DATETOPARTS, 		new HashSet<>(Arrays.asList("date", "iso8601", "timezone")));
		m.put(YEAR, 			new HashSet<>(Arrays.asList("date", "timezone")));
		m.put(WEEK, 			new HashSet<>(Arrays.asList("date", "timezone")));
		m.put(SECOND,			new HashSet<>(Arrays.asList("date", "timezone")));
		m.put(MINUTE,			new HashSet<>(Arrays.asList("date", "timezone")));
		m.put(MONTH,			new HashSet<>(Arrays.asList("date", "timezone")));
		m.put(MILLISECOND,		new HashSet<>(Arrays.asList("date", "timezone")));
		m.put(HOUR,				new HashSet<>(Arrays.asList("date", "timezone")));
		m.put(ISOWEEKYEAR,		new HashSet<>(Arrays.asList("date", "timezone")));
		m.put(ISOWEEK, 			new HashSet<>(Arrays.asList("date", "timezone")));
		m.put(ISODAYOFWEEK,		new HashSet<>(Arrays.asList("date", "timezone")));
		m.put(DAYOFYEAR, 		new HashSet<>(Arrays.asList("date", "timezone")));
		m.put(DAYOFWEEK,		new HashSet<>(Arrays.asList("date", "timezone")));
		m.put(DAYOFMONTH, 		new HashSet<>(Arrays.asList("date", "timezone")));
		SUPPORTED_FIELDS = Collections.unmodifiableMap(m);
	}

	/**
	 * Set by the constructor according to op type; fields an op does not use stay null or false.
	 */
	MongoExpression dateExpr;
	MongoExpression timeZone;
	String formatStr;
	MongoExpression formatExpr;
	MongoExpression onNull;
	MongoExpression onError;
	boolean iso8601;

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.DATE_PARTS_OP;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		// The slots are date, format, timezone and onNull in that order, and unset slots are null;
		// for example, $year on a bare expression yields [date, null, null, null].
		return new MongoExpression[] { dateExpr, formatExpr, timeZone, onNull };
	}

	@Override
	public Set<String> getSupportedFields() throws MongoSodaException {
		if (!SUPPORTED_FIELDS.containsKey(opType))
			throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
		
		return SUPPORTED_FIELDS.get(opType);
	}

	public String getFormatString() {
		return formatStr;
	}
	
	public boolean getiso8601() {
		return iso8601;
	}

	MongoDatePartsOp(final String op, final int stype, BsonValue value) throws MongoSodaException {
		opType = stype;
		opName = op;
		BsonValue timeZoneVal;

		switch (opType) {
		case DAYOFWEEK:
		case DAYOFMONTH:
		case DAYOFYEAR:
		case HOUR:
		case ISODAYOFWEEK:
		case ISOWEEK:
		case ISOWEEKYEAR:
		case MILLISECOND:
		case MINUTE:
		case MONTH:
		case SECOND:
		case WEEK:
		case YEAR:
			// Accepts either a bare date expression or a document with date and an optional
			// timezone. In the document form, value is replaced by the date field before dateExpr
			// is built from it.
			if (value != null && value.isDocument()) {
				validateOpFields(value);
				BsonDocument dateDoc = value.asDocument();				
				value = dateDoc.get("date");
				timeZoneVal = dateDoc.get("timezone");
				if (timeZoneVal != null) {
					this.timeZone = createExpression(timeZoneVal);
				}
			}
			dateExpr = createExpression(value);
			break;

		case DATETOPARTS:
			validateOpFields(value);
			BsonDocument bdoc = value.asDocument();
			
			timeZoneVal = bdoc.get("timezone");
			if (timeZoneVal != null) {
				this.timeZone = createExpression(timeZoneVal);
			}
			
			BsonValue iso8601Val = bdoc.get("iso8601");
			// iso8601 turns on only for a boolean true; a missing, false or non-boolean value
			// leaves it false.
			if(iso8601Val != null && iso8601Val.isBoolean() && iso8601Val.asBoolean().getValue()) {
				iso8601 = true;
			}
			
			dateExpr = getFieldAsExpression(bdoc, "date", true);
			break;
			
		case DATETOSTRING:
		case DATEFROMSTRING:
			validateOpFields(value);
			BsonDocument doc = value.asDocument();
			// onNull and timezone are optional and stay null when absent.
			BsonValue onNullVal = doc.get("onNull");
			if (onNullVal != null)
				onNull = createExpression(onNullVal);

			BsonValue timeZoneValue = doc.get("timezone");
			if (timeZoneValue != null) {
				this.timeZone = createExpression(timeZoneValue);
			}

			// DATEFROMSTRING reads its input from dateString, and DATETOSTRING reads it from date.
			dateExpr = getFieldAsExpression(doc, opType == DATEFROMSTRING ? "dateString" : "date", true);
			
			BsonValue val = doc.get("format");
			// format is optional, and when present it is parsed as an expression into formatExpr.
			if (val != null) {
				formatExpr = MongoExpression.createExpression(val);
			}
			break;

		default:
			// Op types outside 0 to 15 end here.
			throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
		}
	}
}
