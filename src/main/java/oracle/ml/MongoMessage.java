/*
 * Defines a fixed catalogue of error, warning and help messages, each a shared constant built once
 * while the class initializes, from an integer key and, for a single entry, an expected prefix
 * string. Every constant goes through one of the two private create factories, which call the
 * private constructor; the key goes to the superclass Message and the prefix is kept on the
 * instance. Keys are grouped in numeric ranges by block, but the blocks are not fully sorted, so a
 * number's place in the file says little about what is free. After the constants, one static
 * ResourceBundle is loaded, and three overrides return that bundle, a fixed "MONGO" tag and the
 * instance's expected prefix. No message text is built or formatted in this class.
 */
package oracle.ml;

import java.util.ResourceBundle;

import oracle.json.common.Message;

/**
 * Final with only a private constructor, so the constants declared in this class are the only
 * instances that can exist; code elsewhere can hold and compare them but cannot make new ones, and
 * a new message can only be added by declaring another constant here.
 */
public final class MongoMessage extends Message {

  /**
   * MongoDB internal
   */
  public final static MongoMessage EX_BAD_COMMAND = create(59, "CommandNotFound");

  /**
   * Exceptions
   */
  public final static MongoMessage EX_SQL_ERROR = create(1301);
  /**
   * The EX_ block uses keys 1301 to 1310 with 1304 unassigned; like every constant after
   * EX_BAD_COMMAND, each is built through create(int), so its expected prefix is null.
   */
  public final static MongoMessage EX_NO_DATABASE = create(1302);
  public final static MongoMessage EX_NO_COLLECTION = create(1303);
  public final static MongoMessage EX_BAD_REQUEST = create(1305);
  public final static MongoMessage EX_NO_CONNECTION = create(1306);
  public final static MongoMessage EX_INTERNAL = create(1307);
  public final static MongoMessage EX_BAD_CONFIG = create(1308);
  public final static MongoMessage EX_HTTPS_REQUIRED = create(1309);
  public final static MongoMessage EX_BAD_DB_VERSION = create(1310);

  /**
   * Runtime Errors
   */
  public final static MongoMessage RR_COLL_NOT_EXIST             = create(3000);
  /**
   * Each key is handed unchanged to the superclass constructor, and nothing in this class checks
   * that keys are distinct; because the blocks are not sorted by key, search the whole file for a
   * number before giving it to a new entry.
   */
  public final static MongoMessage RR_KEY_NOT_FOUND              = create(3001);
  public final static MongoMessage RR_NOT_FOUND                  = create(3002);
  public final static MongoMessage RR_READ_ONLY                  = create(3003);
  public final static MongoMessage RR_DOC_NOT_DELETED            = create(3004);
  public final static MongoMessage RR_NOT_IMPLEMENTED            = create(3005);
  public final static MongoMessage RR_CURSOR_NOT_FOUND           = create(3006);
  public final static MongoMessage RR_CURSOR_INCOMPLETE          = create(3007);
  public final static MongoMessage RR_OPERATION_FAILED           = create(3008);
  public final static MongoMessage RR_INVALID_UPDATE             = create(3009);
  public final static MongoMessage RR_INVALID_INDEX_SPEC         = create(3010);
  public final static MongoMessage RR_MISSING_ARGUMENT           = create(3011);
  public final static MongoMessage RR_INVALID_ARGUMENT           = create(3012);
  public final static MongoMessage RR_MISSING_VALUE              = create(3013);
  public final static MongoMessage RR_INVALID_REQUEST            = create(3014);
  public final static MongoMessage RR_INVALID_VALUE              = create(3015);
  public final static MongoMessage RR_INVALID_TYPE               = create(3016);
  public final static MongoMessage RR_ARG_COMBINATION            = create(3017);
  public final static MongoMessage RR_INDEX_NO_MATCH             = create(3018);
  public final static MongoMessage RR_INVALID_FIELD              = create(3019);
  public final static MongoMessage RR_EMPTY_ARGUMENT             = create(3020);
  public final static MongoMessage RR_ARG_MISMATCH               = create(3021);
  public final static MongoMessage RR_NO_BINARY_FORMAT           = create(3022);
  public final static MongoMessage RR_NOT_SUPPORT_OPTION         = create(3023);
  public final static MongoMessage RR_DUPLICATE_COLL             = create(3024);
  public final static MongoMessage RR_INVALID_SUBTYPE            = create(3025);
  public final static MongoMessage RR_COMMOND_DISABLED           = create(3026);
  public final static MongoMessage RR_CON_LIMIT_EXCEEDED         = create(3027);
  public final static MongoMessage RR_CON_RATE_EXCEEDED          = create(3028);
  public final static MongoMessage RR_REQ_RATE_EXCEEDED          = create(3029);
  public final static MongoMessage RR_MODIFY_ID                  = create(3030);
  public final static MongoMessage RR_INTERNAL_ERROR             = create(3031);
  public final static MongoMessage RR_NOT_LOADBALANCED           = create(3032);
  public final static MongoMessage RR_BSON_ERROR                 = create(3033);
  public final static MongoMessage RR_DB_UNAVAILABLE             = create(3034);
  public final static MongoMessage RR_INVALID_QUERY              = create(3035);
  public final static MongoMessage RR_TRANSACTION_ERROR          = create(3036);
  public final static MongoMessage RR_UNSUPPORTED_OPTION         = create(3037);
  public final static MongoMessage RR_UNSUPPORTED_OPER           = create(3038);
  public final static MongoMessage RR_UNSUPPORTED_UPSERT         = create(3039);
  public final static MongoMessage RR_INVALID_SORT_DIR           = create(3040);
  public final static MongoMessage RR_INVALID_HINT_IN_DB         = create(3041);
  public final static MongoMessage RR_UNSUPPORTED_GROUP          = create(3042);
  public final static MongoMessage RR_BAD_COLL_NAME              = create(3043);
  public final static MongoMessage RR_EMPTY_COLL_NAME            = create(3044);
  public final static MongoMessage RR_PROJECT_CONFLICT           = create(3045);
  public final static MongoMessage RR_BAD_NEWROOT                = create(3046);
  public final static MongoMessage RR_UNSUPP_PATHEXPR            = create(3047);
  public final static MongoMessage RR_NOT_OBJECT                 = create(3048);
  public final static MongoMessage RR_VAR_NOT_SUPPORTED          = create(3049);
  /**
   * A separate constant from RR_DB_UNAVAILABLE, with key 3050 rather than 3034, so the two are
   * distinct objects with distinct keys even though their names differ only by the trailing digit.
   */
  public final static MongoMessage RR_DB_UNAVAILABLE2            = create(3050);
  public final static MongoMessage RR_LOGIN_FAILED               = create(3051);
  public final static MongoMessage RR_NOT_AUTHORIZED             = create(3052);
  public final static MongoMessage RR_NOT_LOGGED_IN              = create(3053);
  public final static MongoMessage RR_USER_EXISTS                = create(3054);
  public final static MongoMessage RR_USER_NOT_FOUND             = create(3055);
  public final static MongoMessage RR_DATABASE_CHANGED           = create(3056);
  public final static MongoMessage RR_SCHEMA_UNAVAILABLE         = create(3057);
  public final static MongoMessage RR_UNSUPPORTED_IDX_ARRAY_STEP = create(3058);
  public final static MongoMessage RR_UNSUPPORTED_IDX_OPT        = create(3059);
  public final static MongoMessage RR_INVALID_AGGR_STAGE         = create(3060);
  public final static MongoMessage RR_BAD_COUNT                  = create(3061);
  public final static MongoMessage RR_BAD_TYPE1                  = create(3062);
  public final static MongoMessage RR_BAD_TYPE2                  = create(3063);
  public final static MongoMessage RR_BAD_TYPE3                  = create(3064);
  public final static MongoMessage RR_BAD_TYPE4                  = create(3065);
  public final static MongoMessage RR_NO_ID_IN_GBY               = create(3066);
  public final static MongoMessage RR_GBY_FIELD_NOT_OBJ          = create(3067);
  public final static MongoMessage RR_GBY_FIELD_NOT_SINGL        = create(3068);
  public final static MongoMessage RR_GBY_FIELD_NOT_ACCUM        = create(3069);
  public final static MongoMessage RR_GBY_BAD_COUNT              = create(3070);
  public final static MongoMessage RR_RESULT_TOO_BIG             = create(3071);
  public final static MongoMessage RR_NON_ASCII                  = create(3072);
  public final static MongoMessage RR_EMPTY_PROJECT              = create(3073);
  public final static MongoMessage RR_MIXED_PROJECT              = create(3074);
  public final static MongoMessage RR_BAD_UNSET                  = create(3075);
  public final static MongoMessage RR_BAD_NESTED_PROJECT         = create(3076);
  public final static MongoMessage RR_INVALID_REGEX1             = create(3077);
  public final static MongoMessage RR_INVALID_REGEX2             = create(3078);
  public final static MongoMessage RR_DB_INCOMP_AGG_STAGE        = create(3079);
  public final static MongoMessage RR_COLL_USED_IN_DOCS          = create(3080);
  public final static MongoMessage RR_DOCS_INVALID_EXPR          = create(3081);
  public final static MongoMessage RR_INVALID_VERSION            = create(3082);
  public final static MongoMessage RR_UNW_FIELD_NOT_STR          = create(3083);
  public final static MongoMessage RR_UNW_FIELD_NOT_BOOL         = create(3084);
  public final static MongoMessage RR_EMPTY_PIPELINE             = create(3085);
  public final static MongoMessage RR_LET_NOT_SUPPORTED          = create(3086);
  public final static MongoMessage RR_STAGE_NOT_OBJECT           = create(3087);
  public final static MongoMessage RR_INVALID_STAGE              = create(3088);
  public final static MongoMessage RR_BIND_NAN                   = create(3089);
  public final static MongoMessage RR_VIEW_NOT_SUPP              = create(3090);
  public final static MongoMessage RR_ARRAY_STEP_SORT            = create(3091);
  public final static MongoMessage RR_INVALID_STAGE_OPTION       = create(3092);
  public final static MongoMessage RR_PATH_WITH_NULL_CHAR        = create(3093);
  public final static MongoMessage RR_INVALID_EXPR_ACCUM         = create(3094);
  public final static MongoMessage RR_INVALID_CHAR_IN_NAME       = create(3095);
  public final static MongoMessage RR_INVALID_EXPR_USED          = create(3096);
  public final static MongoMessage RR_BOUNDARIES_IS_NULL         = create(3097);
  public final static MongoMessage RR_BOUNDARIES_SIZE_LESS       = create(3098);
  public final static MongoMessage RR_OUTPUT_CONTAIN_ID          = create(3099);
  public final static MongoMessage RR_NO_DEFAULT_BUCKET          = create(3100);
  /**
   * Keys jump here from 3100 to a run of 3401 to 3423, and the sequence drops back to 3101 at
   * RR_INVALID_REST_URL, so numeric order and declaration order part ways in this block.
   */
  public final static MongoMessage RR_NO_GROUPBY_FIELD_SET       = create(3401);
  public final static MongoMessage RR_BOUNDARIES_MULT_TYPE       = create(3402);
  public final static MongoMessage RR_BOUNDARIES_ASC_ORDER       = create(3403);
  public final static MongoMessage RR_INVALID_TOP_BOT_ACUM       = create(3404);
  public final static MongoMessage RR_ACCUM_MISSING_FIELD        = create(3405);
  public final static MongoMessage RR_INVALID_SORTBY_VALUE       = create(3406);
  public final static MongoMessage RR_INVALID_GROUPBY_EXPR       = create(3407);
  public final static MongoMessage RR_SAMPLE_INVALID_DOC         = create(3408);
  public final static MongoMessage RR_SAMPLE_INVALID_NUM         = create(3409);
  public final static MongoMessage RR_INVALID_PROBABILITY        = create(3410);
  public final static MongoMessage RR_INVALID_DEFAULT_VAL        = create(3411);
  public final static MongoMessage RR_INVALID_OUTPUT_NAME        = create(3412);
  public final static MongoMessage RR_EMPTY_PATH_EXPR            = create(3413);
  public final static MongoMessage RR_INVALID_SORTBY_KEY         = create(3414);
  public final static MongoMessage RR_INVALID_SCALE_TYPE         = create(3415);
  public final static MongoMessage RR_INVALID_SCALE_VALUE        = create(3416);
  public final static MongoMessage RR_COLL_NOT_FOUND             = create(3417);
  public final static MongoMessage RR_NOT_SUP_STAGE_COLLST       = create(3418);
  public final static MongoMessage RR_INVALID_ANALYZE_TAB        = create(3419);
  public final static MongoMessage RR_SAMPLE_NO_ANALIZE          = create(3420);
  public final static MongoMessage RR_INVALID_ACCUM_INPUT        = create(3421);
  public final static MongoMessage RR_PROJ_PATH_EMPTY            = create(3422);
  public final static MongoMessage RR_DOT_IN_END_PATH_EXP        = create(3423);
  /**
   * Resumes the runtime sequence at 3101 after the 3400-range entries above, continuing upward one
   * key per line until the end of the block.
   */
  public final static MongoMessage RR_INVALID_REST_URL           = create(3101);
  public final static MongoMessage RR_INVALID_REST_METHOD        = create(3102);
  public final static MongoMessage RR_INVALID_REST_BODY          = create(3103);
  public final static MongoMessage RR_INVALID_REST_MSG           = create(3104);
  public final static MongoMessage RR_INVALID_REST_ARG           = create(3105);
  public final static MongoMessage RR_MIXED_BINDS                = create(3106);
  public final static MongoMessage RR_BAD_BIND_NAME              = create(3107);
  public final static MongoMessage RR_INVALID_BIND_INDEX         = create(3108);
  public final static MongoMessage RR_BIND_TYPE_NOT_SUPP         = create(3109);
  public final static MongoMessage RR_BIND_MISMATCH              = create(3110);
  public final static MongoMessage RR_MISSING_DATATYPE           = create(3111);
  public final static MongoMessage RR_UNSUPPORTED_COLUMN         = create(3112);
  public final static MongoMessage RR_UNSUPPORTED_DIALECT        = create(3113);
  public final static MongoMessage RR_UNSUPPORTED_FORMAT         = create(3114);
  public final static MongoMessage RR_BAD_BATCH                  = create(3115);
  public final static MongoMessage RR_BAD_BATCH_NO_ARR           = create(3116);
  public final static MongoMessage RR_BAD_BIND_TYPE              = create(3117);
  public final static MongoMessage RR_MIXED_BINDS2               = create(3118);
  public final static MongoMessage RR_INVALID_INDEX              = create(3119);
  public final static MongoMessage RR_OPERATION_TIMEOUT          = create(3120);
  public final static MongoMessage RR_INDEX_CREATE_FAILED        = create(3121);
  public final static MongoMessage RR_INDEX_ALL_FAILED           = create(3122);
  public final static MongoMessage RR_INVALID_VAR_NAME           = create(3123);
  public final static MongoMessage RR_IDX_TTL_COMPOSITE          = create(3124);
  public final static MongoMessage RR_IDX_TTL_PRIVILEGE          = create(3125);
  public final static MongoMessage RR_IDX_TTL_ID_FIELD           = create(3126);
  public final static MongoMessage RR_INDEX_NOT_FOUND            = create(3127);
  public final static MongoMessage RR_INVALID_PATH               = create(3128);
  public final static MongoMessage RR_INVALID_IDENTIFIER         = create(3129);
  public final static MongoMessage RR_INVALID_STG_LOOKUP         = create(3130);
  public final static MongoMessage RR_MISSING_FIELD_STAGE        = create(3131);
  public final static MongoMessage RR_INVALID_STAGE_VIEW         = create(3132);
  public final static MongoMessage RR_COLL_NAME_IN_VIEW          = create(3133);
  public final static MongoMessage RR_VIEW_NOT_SUPPORTED         = create(3134);
  public final static MongoMessage RR_MISSING_VIEW_ON            = create(3135);
  public final static MongoMessage RR_CIRCULAR_DEP_IN_VIEW       = create(3136);
  public final static MongoMessage RR_FACET_EMPTY_OBJECT         = create(3137);
  public final static MongoMessage RR_INVALID_REGEX_OPTION       = create(3138);
  public final static MongoMessage RR_OPTION_NOT_SUPPORTED       = create(3139);
  public final static MongoMessage RR_INVALID_MERGE_MODES        = create(3140);
  public final static MongoMessage RR_NO_MERGE_COLL_FOUND        = create(3141);
  public final static MongoMessage RR_INVALID_MERGE_COLL         = create(3142);
  public final static MongoMessage RR_MERRGE_ON_NOT_SUPP         = create(3143);
  /**
   * Key 3144 is not used, so this entry takes 3145 while the one before it has 3143.
   */
  public final static MongoMessage RR_INVALID_IND_STATS          = create(3145);

  /**
   * Help Messages
   */
  public final static MongoMessage HLP_NO_DOCUMENTATION          = create(3300);
  /**
   * Help entries run from 3300 to 3348 without gaps, numerically between the runtime keys ending
   * at 3145 and those starting at 3401, so numbers just past the last line of one block may
   * already belong to another.
   */
  public final static MongoMessage HLP_NOT_IMPLEMENTED           = create(3301);
  public final static MongoMessage HLP_NOOP_COMMAND              = create(3302);
  public final static MongoMessage HLP_INVALIDATECACHE           = create(3303);
  public final static MongoMessage HLP_COUNT                     = create(3304);
  public final static MongoMessage HLP_DISTINCT                  = create(3305);
  public final static MongoMessage HLP_WHATSMYURI                = create(3306);
  public final static MongoMessage HLP_BUILDINFO                 = create(3307);
  public final static MongoMessage HLP_HOSTINFO                  = create(3308);
  public final static MongoMessage HLP_PING                      = create(3309);
  public final static MongoMessage HLP_ISMASTER                  = create(3310);
  public final static MongoMessage HLP_CONNECTIONSTATUS          = create(3311);
  public final static MongoMessage HLP_SERVERSTATUS              = create(3312);
  public final static MongoMessage HLP_LISTCOMMANDS              = create(3313);
  public final static MongoMessage HLP_GETLASTERROR              = create(3314);
  public final static MongoMessage HLP_RESETERROR                = create(3315);
  public final static MongoMessage HLP_CREATE                    = create(3316);
  public final static MongoMessage HLP_DROP                      = create(3317);
  public final static MongoMessage HLP_LISTCOLLECTIONS           = create(3318);
  public final static MongoMessage HLP_LISTDATABASES             = create(3319);
  public final static MongoMessage HLP_LISTINDEXES               = create(3320);
  public final static MongoMessage HLP_COLLSTATS                 = create(3321);
  public final static MongoMessage HLP_DBSTATS                   = create(3322);
  public final static MongoMessage HLP_DATASIZE                  = create(3323);
  public final static MongoMessage HLP_CREATEINDEXES             = create(3324);
  public final static MongoMessage HLP_DROPINDEXES               = create(3325);
  public final static MongoMessage HLP_GETMORE                   = create(3326);
  public final static MongoMessage HLP_KILLCURSORS               = create(3327);
  public final static MongoMessage HLP_INSERT                    = create(3328);
  public final static MongoMessage HLP_UPDATE                    = create(3329);
  public final static MongoMessage HLP_DELETE                    = create(3330);
  public final static MongoMessage HLP_FIND                      = create(3331);
  public final static MongoMessage HLP_FINDANDMODIFY             = create(3332);
  public final static MongoMessage HLP_LOGOUT                    = create(3333);
  public final static MongoMessage HLP_INTERNAL                  = create(3334);
  public final static MongoMessage HLP_CREATEUSER                = create(3335);
  public final static MongoMessage HLP_UPDATEUSER                = create(3336);
  public final static MongoMessage HLP_DROPUSER                  = create(3337);
  public final static MongoMessage HLP_GRANTROLES                = create(3338);
  public final static MongoMessage HLP_REVOKEROLES               = create(3339);
  public final static MongoMessage HLP_DROPALLUSERS              = create(3340);
  public final static MongoMessage HLP_USERSINFO                 = create(3341);
  public final static MongoMessage HLP_DROPDATABASE              = create(3342);
  public final static MongoMessage HLP_HELLO                     = create(3343);
  public final static MongoMessage HLP_VALIDATE                  = create(3344);
  public final static MongoMessage HLP_EXPLAIN                   = create(3345);
  public final static MongoMessage HLP_ABORTTRANSACTION          = create(3346);
  public final static MongoMessage HLP_COMMITTRANSACTION         = create(3347);
  public final static MongoMessage HLP_IDX_LENGTH_TOO_LONG       = create(3348);

  /**
   * Pipeline Errors
   */
  public final static MongoMessage PSH_STAGE_NOT_SUPPORT         = create(4000);
  /**
   * Pipeline keys form their own unbroken run from 4000 to 4018, well clear of the runtime and
   * help ranges in the 3000s.
   */
  public final static MongoMessage PSH_ACCUM_NOT_SUPPORT         = create(4001);
  public final static MongoMessage PSH_ACCUM_NOT_SUPPORT2        = create(4002);
  public final static MongoMessage PSH_BAD_QUOT_ID               = create(4003);
  public final static MongoMessage PSH_BAD_OUT2                  = create(4004);
  public final static MongoMessage PSH_BAD_OUT3                  = create(4005);
  public final static MongoMessage PSH_BAD_OUT4                  = create(4006);
  public final static MongoMessage PSH_OP_NOT_SUPPORT            = create(4007);
  public final static MongoMessage PSH_EXPR_NOT_SUPPORT          = create(4008);
  public final static MongoMessage PSH_OP_FIELD_NOT_SUPPORT      = create(4009);
  public final static MongoMessage PSH_OP_FIELD_MISSING          = create(4010);
  public final static MongoMessage PSH_OP_INVALID_ARGS           = create(4011);
  public final static MongoMessage PSH_STAGE_FIELD_NOT_SUPPORT   = create(4012);
  public final static MongoMessage PSH_BAD_EXPR                  = create(4013);
  public final static MongoMessage PSH_OP_NON_ARRAY_INPUT        = create(4014);
  public final static MongoMessage PSH_NON_OBJECT_INPUT          = create(4015);
  public final static MongoMessage PSH_DOLLAR_SQL_19c            = create(4016);
  public final static MongoMessage PSH_OP_NON_STRING_INPUT       = create(4017);
  public final static MongoMessage PSH_OP_NON_DATE_INPUT         = create(4018);

  /*
   * Other Errors
   */
  public final static MongoMessage RR_UNSUPPORTED_IDX_DROP      = create(4500);
  /**
   * This block covers 4500 to 4525 in order; the field name plays no part in what is built, since
   * only the key and the prefix reach the constructor, so entries without the RR_ prefix further
   * down are built the same way.
   */
  public final static MongoMessage RR_UNSUPPORTED_WILDCARD_IDX  = create(4501);
  public final static MongoMessage RR_WRONG_IDX_SPEC_VALUE      = create(4502);
  public final static MongoMessage RR_WRONG_IDX_NAME_TYPE       = create(4503);
  public final static MongoMessage RR_UNSUPPORTED_IDX_TYPE      = create(4504);
  public final static MongoMessage RR_UNSUPPORTED_TEXT_IDX_TYPE = create(4505);
  public final static MongoMessage RR_UNSUPPORTED_TEXT_MV_IDX_TYPE  = create(4506);
  public final static MongoMessage RR_NUMERIC_VALUE_OUT_OF_RANGE    = create(4507);
  public final static MongoMessage RR_INVALID_DATE_VALUE            = create(4508);
  public final static MongoMessage RR_UNSUPPORTED_DECIMAL128_VALUE  = create(4509);
  public final static MongoMessage RR_UNSUPPORTED_COLLECTION_TYPE   = create(4510);
  public final static MongoMessage RR_INVALID_BSON_CONVERTION       = create(4511);
  public final static MongoMessage RR_INVALID_BSON_TYPE             = create(4512);
  public final static MongoMessage RR_CURSOR_INVALID_ACCESS         = create(4513);
  public final static MongoMessage RR_CURSOR_PERMISSION             = create(4514);
  public final static MongoMessage RR_INVALID_ID_TYPE               = create(4515);
  public final static MongoMessage RR_INVALID_ARR_OPERATOR          = create(4516);
  public final static MongoMessage RR_NESTED_DOLLAR_ARR_OP          = create(4517);
  public final static MongoMessage RR_INVALID_FIELD_NAME_START      = create(4518);
  public final static MongoMessage RR_INVALID_FIELD_NAME_END        = create(4519);
  public final static MongoMessage RR_MISSING_ARR_FILT_IN_PATH      = create(4520);
  public final static MongoMessage RR_MAX_ROW_EXCEEDED              = create(4521);
  public final static MongoMessage RR_MAX_ROW_EXCEEDED_UPD          = create(4522);
  public final static MongoMessage RR_NOT_FIRST_STAGE_IN_PIPELINE   = create(4523);
  /**
   * Declared with a WARN_ name inside the 4500 range, yet made through the same create(int) call
   * as its neighbours, so nothing in this class treats it differently from an error entry.
   */
  public final static MongoMessage WARN_PROPERTY_NOT_SUPP           = create(4524);
  public final static MongoMessage COMMAND_NOT_SUPP                 = create(4525);

  /**
   * Starts a separate range at 5000, after a blank line, for the last three constants of the
   * class.
   */
  public final static MongoMessage JSCHEMA_UNSUPPORTED_TYPE         = create(5000);
  public final static MongoMessage JSCHEMA_INVALID_ARRAY_TYPE       = create(5001);
  public final static MongoMessage JSCHEMA_INVALID_VERSION          = create(5002);



  /**
   * Base name handed to ResourceBundle.getBundle, which resolves it with the default locale and
   * this class's loader, so the text can live in a Messages class or Messages.properties file in
   * package oracle.ml, with a locale-specific variant such as Messages_fr tried first when it
   * matches the default locale.
   */
  private final static String bundleName = "oracle.ml.Messages";
  /**
   * Loaded once during class initialization, after every constant above has already been
   * constructed, because static fields initialize in textual order; any code reached from the
   * constructor that read MESSAGES would therefore still see null. If no bundle can be found,
   * getBundle throws MissingResourceException, which fails initialization of the whole class, so
   * none of the constants can be used either. The locale is fixed at that moment for as long as
   * the class stays loaded.
   */
  private final static ResourceBundle MESSAGES =
    ResourceBundle.getBundle(bundleName);

  /**
   * Expected prefix for this instance, assigned once in the constructor and read back only through
   * getExpectedPrefix; it is null for every constant except EX_BAD_COMMAND, which stores
   * "CommandNotFound".
   */
  String expectedPrefix;

  /**
   * Private, so only the two create factories reach it; the key goes to the superclass constructor
   * first, since Java requires the super call as the first statement, and only then is the prefix
   * stored.
   */
  private MongoMessage(int key, String prefix) {
    super(key);
    this.expectedPrefix = prefix;
  }

  /**
   * Shorthand used by every constant except EX_BAD_COMMAND: it passes null as the prefix, so
   * getExpectedPrefix on the result returns null.
   */
  private static MongoMessage create(int key) {
    return new MongoMessage(key, null);
  }

  /**
   * Used only by EX_BAD_COMMAND, which passes key 59 with "CommandNotFound"; the prefix is stored
   * as given without any check, so passing null here gives the same result as create(int).
   */
  private static MongoMessage create(int key, String prefix) {
    return new MongoMessage(key, prefix);
  }

  /**
   * Returns the single bundle loaded above instead of calling getBundle again, so every constant
   * shares one bundle instance and the lookup cost is paid once per class load.
   */
  @Override
  protected ResourceBundle getBundle() {
    return MESSAGES;
  }

  /**
   * Hands back the stored field unchanged, so for the example of RR_COLL_NOT_EXIST, made by
   * create(3000), it returns null, while EX_BAD_COMMAND returns "CommandNotFound".
   */
  @Override
  protected String getExpectedPrefix() {
    return expectedPrefix;
  }

  /**
   * Returns the same literal "MONGO" for every constant, unlike getExpectedPrefix, which can
   * differ per instance; the tag is fixed in code and not read from the bundle.
   */
  @Override
  protected String getPrefix() {
    return "MONGO";
  }
}
