package com.valdador.pwfl.administration.configuration;

/**
 * The system parameters the application reads, each with the key it is stored under and the value
 * it has while it is not set.
 */
public enum DefinedSystemParameter {

    /** Language codes the users may choose, separated by semicolons. */
    SUPPORTED_LANGUAGES("pl;en"),
    /** Number of processes read in one pack when advanced search results are exported. */
    PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT("1000"),
    /**
     * Read by getBoolean: any value but "true", in any case, counts as false.
     */
    EXACT_SEARCH("false"),
    ADVANCED_SEARCH("false"),
    /** Users (separated by semicolons) a task goes to when no one else can be assigned. */
    EMPTY_TASK_USER_NAME(""),
    SHOW_STATISTICS("true"),
    SHOW_CALENDAR_CART("true"),
    OPTIONAL_VIEWS_RIGHT("false"),
    /** Mail server timeout in milliseconds. */
    DEFAULTMAILMESSAGEHANDLER_TIMEOUT("30000"),
    DEFAULTMAILMESSAGEHANDLER_DEBUG("false"),
    /** Milliseconds before a buffered mail is sent again. */
    DEFAULTMAILMESSAGEHANDLER_BUFFERED_TRYAFTER("60000"),
    /** Milliseconds between runs of the buffered mail sender. */
    DEFAULTMAILMESSAGEHANDLER_BUFFERED_PERIOD("60000"),
    DEFAULTMAILMESSAGEHANDLER_BUFFERED_MAXATTEMPTS("3"),
    DEFAULTMAILMESSAGEHANDLER_BUFFERED_ENABLED("false"),
    USE_SECURE_COOKIE("false"),
    /** SameSite attribute of cookies: unset, none, lax or strict. */
    SAMESITE_COOKIE_MODE("lax"),
    /** Size given to Struts form properties declared with size -1. */
    STRUTS_FORM_SIZE("100"),
    /** Folder of the process definition translations; the caller gives the default. */
    PATH_TO_XPDL_BUNDLE(null),
    /** Hours between checks of document expiration. */
    DOCUMENT_EXPIRATION_PERIOD("5"),
    DECIMAL_SEPARATOR(","),
    AUTHORIZE_USER_FOR_FILE("true"),
    /** Password of the engine's administrator; stored encrypted, with no default. */
    ADMIN_PASSWORD(null),
    ACTIVATE_DEADLINE_NOTIFICATIONS("false");

    private final String defaultValue;

    DefinedSystemParameter(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * The stored key is the constant's name, so renaming a constant leaves its stored value
     * unread.
     */
    public String getKey() {
        return name();
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
