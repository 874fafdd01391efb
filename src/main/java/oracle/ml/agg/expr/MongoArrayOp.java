/*
 * Parses the argument of an array operator into child expressions plus a few scalar settings, with
 * the op type choosing the accepted shape. The constructor first handles one-argument ops, which
 * take a bare value or a one-element array. For the other ops it parses an array argument element
 * by element, or sizes exprs from a document argument. A second switch then checks the shape and
 * puts named fields at fixed child positions. getSupportedFields gives the document keys allowed
 * for each op type, and callers read name, limit, longest and defaults through the getters.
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

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoArrayOp extends MongoExpression {

	public static final int FILTER        = 0;
	public static final int IN            = 1;
	public static final int IDX_ARRAY     = 2;
	public static final int IS_ARRAY      = 3;
	public static final int MAP           = 4;
	public static final int ARR_TO_OBJ    = 5;
	public static final int RANGE         = 6;
	public static final int REDUCE        = 7;
	public static final int REV_ARRAY     = 8;
	public static final int SIZE          = 9;
	public static final int SLICE         = 10;
	public static final int ZIP           = 11;
	public static final int ELEM_AT       = 12;
	public static final int CONCAT        = 13;
	public static final int FIRST         = 14;
	public static final int LAST          = 15;
	public static final int FIRST_N       = 16;
	public static final int LAST_N        = 17;
	
	/**
	 * Keyed by op type, and array-form ops map to an empty set. IDX_ARRAY and RANGE have no entry
	 * here, so getSupportedFields throws for them.
	 */
	private static final Map<Integer, Set<String>> SUPPORTED_FIELDS;

	static {
		Map<Integer, Set<String>> m = new HashMap<>();
		m.put(IN,				Collections.emptySet());
		m.put(IS_ARRAY, 		Collections.emptySet());
		m.put(ARR_TO_OBJ,		Collections.emptySet());
		m.put(REV_ARRAY, 		Collections.emptySet());
		m.put(SIZE, 			Collections.emptySet());
		m.put(SLICE, 			Collections.emptySet());
		m.put(ELEM_AT, 			Collections.emptySet());
		m.put(CONCAT, 			Collections.emptySet());
		m.put(FIRST, 			Collections.emptySet());
		m.put(LAST, 			Collections.emptySet());
		m.put(FILTER,			new HashSet<>(Arrays.asList("input", "cond", "as", "limit")));
		m.put(MAP,				new HashSet<>(Arrays.asList("input", "as", "in")));
		m.put(REDUCE,			new HashSet<>(Arrays.asList("input", "initialValue", "in")));
		m.put(ZIP,				new HashSet<>(Arrays.asList("inputs", "useLongestLength", "defaults")));
		m.put(FIRST_N,			new HashSet<>(Arrays.asList("input", "n")));
		m.put(LAST_N,			new HashSet<>(Arrays.asList("input", "n")));
		SUPPORTED_FIELDS = Collections.unmodifiableMap(m);
	}

	/**
	 * The meaning of each slot depends on the op type. For example, FILTER puts input in slot 0
	 * and cond in slot 1, and IN puts the array in slot 0 and the value sought in slot 1.
	 */
	private MongoExpression exprs[];
	
	// Used for map and filter
	private String name = "this";
	
	// Used for filter 
	private int limit =  0;
	
	// Used for zip
	private boolean longest = false;
	private MongoExpression defaultArr;

	public String getName() {
		return name;
	}

	public int getLimit() {
		return limit;
	}

	public MongoExpression getDefaults() { return defaultArr; }

	public boolean isLongest() {
		return longest;
	}

	@Override
	public ExpressionType getExpressionType() {
		return ExpressionType.ARRAY_OP;
	}

	@Override
	public MongoExpression[] getChildExpressions() {
		return exprs;
	}

	@Override
	public Set<String> getSupportedFields() throws MongoSodaException {
		if (!SUPPORTED_FIELDS.containsKey(opType))
			throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
		
		return SUPPORTED_FIELDS.get(opType);
	}

	MongoArrayOp(final String op, final int stype, final BsonValue value)
			throws MongoSodaException {

		opType = stype;
		opName = op;
		BsonArray array = null;
		BsonDocument doc = null;
		int size = 0;

		switch (opType) {

		// syntax { array_expr }
		case IS_ARRAY:
		case ARR_TO_OBJ:
		case REV_ARRAY:
		case SIZE:
		case FIRST:
		case LAST:
			// Both [expr] and a bare expr are accepted, while an array of any other length,
			// including an empty one, is rejected.
			if (value.isArray()) {
				array = value.asArray();
				if (array.size() != 1)
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				exprs = new MongoExpression[1];
				exprs[0] = createExpression(array.get(0));
			} else {
				exprs = new MongoExpression[1];
				exprs[0] = createExpression(value);
			}
			return;
		}

		// An array argument is parsed here element by element, and the cases below may overwrite
		// slots. A document only sizes exprs to its field count, so slots past the fixed ones stay
		// null: a FILTER document with input, cond and as gets three slots, and slot 2 stays null.
		// ZIP sizes exprs later from its inputs. A scalar argument leaves exprs, array and doc all
		// null.
		if (value.isArray()) {
			array = value.asArray();
			size = array.size();
			exprs = new MongoExpression[size];
			for (int i = 0; i < size; i++) {
				exprs[i] = createExpression(array.get(i));
			}
		} else if (value.isDocument()) {
			doc = value.asDocument();
			size = doc.size();
            if(opType != ZIP)
                exprs = new MongoExpression[size];
		}

		switch (opType) {
		case IN:
			// The order is swapped: ["$x", [1, 2]] puts [1, 2] in slot 0 and "$x" in slot 1.
			if (array != null && size == 2) {
				// { in : [ <expression>, <array expression> ] }
				exprs[0] = createExpression(array.get(1));
				exprs[1] = createExpression(array.get(0));
			} else {
				throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
			}
			break;

		case IDX_ARRAY:
			// Only the element count, 2 to 4, is checked here; the children come from the generic
			// loop above.
			if (array == null || size < 2 || size > 4) {
				throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
			}
			break;

		case FILTER:
			// { "$filter" : { "input" : array, "as" : "n", "cond" : n >= 2 , "limit"
			// : 3 } }
			validateOpFields(doc);
			exprs[0] = getFieldAsExpression(doc, "input", true);
			exprs[1] = getFieldAsExpression(doc, "cond", true);
			if (doc.containsKey("as"))
				name = doc.get("as").asString().getValue();
			if (doc.containsKey("limit")) {
				// limit must be a 32-bit integer, and it stays 0 when absent.
				if(!doc.get("limit").isInt32())
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				limit = doc.get("limit").asInt32().getValue();
			}
			break;

		case MAP:
			// { "$map" : { "input" : array, "as" : "n", "in" : n >= 2 } }
			validateOpFields(doc);
			exprs[0] = getFieldAsExpression(doc, "input", true);
			exprs[1] = getFieldAsExpression(doc, "in", true);
			if (doc.containsKey("as")) {
				BsonValue val = doc.get("as");
				if (!val.isString())
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				name = val.asString().getValue();
			}
			break;

		case RANGE:
			// Takes start, end and an optional third element, and rebuilds the slots from the same
			// elements the loop above already parsed.
			if (array == null || size < 2 || size > 3) {
				throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
			}
			exprs[0] = createExpression(array.get(0));
			exprs[1] = createExpression(array.get(1));
			if (size == 3) {
				exprs[2] = createExpression(array.get(2));
			}
			break;

		case REDUCE:
			validateOpFields(doc);
			exprs[0] = getFieldAsExpression(doc, "input", true);
			exprs[1] = getFieldAsExpression(doc, "initialValue", true);
			exprs[2] = getFieldAsExpression(doc, "in", true);
			break;

		case SLICE:
			// There is no shape check here, and any array elements were already parsed above.
			break;

		case ZIP:
			validateOpFields(doc);
			// exprs is sized from the inputs array rather than from the document, giving one child
			// per input.
			array = getFieldAsArray(doc, "inputs", true);
			size = array.size();
			exprs = new MongoExpression[size];
			for (int i = 0; i < size; i++)
				exprs[i] = createExpression(array.get(i));
			BsonValue val = doc.get("useLongestLength");
			// useLongestLength is read before defaults because defaults is rejected unless longest
			// is already true.
			if (val != null) {
				if (!val.isBoolean())
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				longest = val.asBoolean().getValue();
			}
			if (doc.containsKey("defaults")) {
				if (!longest) {
					throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
				} else {
					defaultArr = MongoExpression.createExpression(doc.get("defaults"));
				}
			}
			break;

		case ELEM_AT:
			if (array == null || size != 2)
				throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
			break;

		case CONCAT:
			// An array of any length, including zero, passes; a document or scalar argument is
			// rejected.
			if (array == null)
				throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
			break;

		case FIRST_N:
		case LAST_N:
			validateOpFields(doc);
			// input goes to slot 0 and n to slot 1, overwriting nothing else.
			exprs[0] = getFieldAsExpression(doc, "input", true);
			exprs[1] = getFieldAsExpression(doc, "n", true);
			break;

		default:
			// Any op type not handled by either switch ends here.
			throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
		}
	}
}
