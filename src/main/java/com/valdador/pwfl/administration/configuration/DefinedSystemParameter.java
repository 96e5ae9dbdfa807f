/*
 * Names each system parameter that code reads directly, with its key, its default as an Object and
 * a restart flag. Defaults come in several types (String, Boolean, Long or null), so a caller of
 * getDefaultValue must cast to the type the constant was declared with. Lookups by key scan the
 * constants in declaration order and compare with case-sensitive equals, so byKey fails and
 * doesNeedRestart answers false for any key spelled differently.
 */
package com.valdador.pwfl.administration.configuration;

/**
 * The system parameters that the code reads by name: each with its key, the value used while none
 * is stored, and whether a change takes effect only after a restart.
 */
public enum DefinedSystemParameter {

    /**
     * The default is one space character.
     */
    ACTIVITYFORM_THOUSANDSEPARATOR("ActivityForm.ThousandSeparator", " ", false),
    ACTIVITY_CONTRACTORS_IN_ONE_ROW("ActivityContractorsInOneRow", false, false),
    /**
     * A null default means no value is assumed until one is stored.
     */
    ADMIN_PASSWORD("AdminPassword", null, false),
    AUTHENTICATION_INTERCEPTORCLASS("Authentication.InterceptorClass", null, true),
    AUTHENTICATION_INTERCEPTORCLASSSINGLETON("Authentication.InterceptorClassSingleton", false, true),
    AUTHORIZE_USER_FOR_FILE("AuthorizeUserForFile", false, false),
    BUFOR_USERNAME("BuforUsername", "bufor", false),
    /**
     * Number defaults are written as long literals so they box to Long; a plain 60 would box to
     * Integer and fail a cast to Long.
     */
    CACHE_DATACHOOSER_EXPIREAFTER("Cache.DataChooser.ExpireAfter", 60L, true),
    CACHE_DATACHOOSER_LIMIT("Cache.DataChooser.Limit", 1000L, true),
    CACHE_MENUTAB_EXPIRATIONTIME("Cache.MenuTab.ExpirationTime", 60L, true),
    CAPTCHA_LOGIN_ATTEMPTS("CaptchaLoginAttempts", 3L, false),
    CASE_SENSITIVE_DISABLED("CaseSensitiveDisabled", false, false),
    CASE_SENSITIVE_LOGIN("CaseSensitiveLogin", true, false),
    CHECK_TEXT_AS_NUMBER_IN_ADVANCE_SEARCH_EXPORT("CheckTextAsNumberInAdvanceSearchExport", false, false),
    CLIENTSCRIPTS_CACHING("ClientScripts.Caching", "NONE", true),
    DECIMAL_SEPARATOR("DecimalSeparator", ",", false),
    DEFAULTMAILMESSAGEHANDLER_BUFFERED_ENABLED("DefaultMailMessageHandler.Buffered.Enabled", false, true),
    DEFAULTMAILMESSAGEHANDLER_BUFFERED_MAXATTEMPTS("DefaultMailMessageHandler.Buffered.MaxAttempts", 3L, true),
    DEFAULTMAILMESSAGEHANDLER_BUFFERED_PERIOD("DefaultMailMessageHandler.Buffered.Period", 60L, true),
    DEFAULTMAILMESSAGEHANDLER_BUFFERED_TRYAFTER("DefaultMailMessageHandler.Buffered.TryAfter", 10L, true),
    DEFAULTMAILMESSAGEHANDLER_DEBUG("DefaultMailMessageHandler.Debug", false, false),
    DEFAULTMAILMESSAGEHANDLER_EMAIL("DefaultMailMessageHandler.Email", null, false),
    DEFAULTMAILMESSAGEHANDLER_MAILSERVER("DefaultMailMessageHandler.MailServer", null, false),
    DEFAULTMAILMESSAGEHANDLER_SMTPAUTH("DefaultMailMessageHandler.SMTPAuth", false, false),
    DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER("DefaultMailMessageHandler.SMTPMailServer", null, false),
    DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO("DefaultMailMessageHandler.SMTPPortNo", 25L, false),
    DEFAULTMAILMESSAGEHANDLER_SMTPUSER("DefaultMailMessageHandler.SMTPUser", null, false),
    DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS("DefaultMailMessageHandler.SourceAddress", null, false),
    /**
     * Used by the e-mail service as both the connection and the read timeout, which JavaMail reads
     * in milliseconds.
     */
    DEFAULTMAILMESSAGEHANDLER_TIMEOUT("DefaultMailMessageHandler.Timeout", 30000L, false),
    DEFAULTMAILMESSAGEHANDLER_USER("DefaultMailMessageHandler.User", null, false),
    DEFAULTMAILMESSAGEHANDLER_USERPASSWORD("DefaultMailMessageHandler.UserPassword", null, false),
    DEFAULTMAILMESSAGEHANDLER_USESSL("DefaultMailMessageHandler.UseSSL", false, false),
    DEFAULTMAILMESSAGEHANDLER_USESTARTTLS("DefaultMailMessageHandler.UseStartTLS", false, false),
    ELASTIC_ENABLED("Elastic.Enabled", false, true),
    ELASTIC_MAPPING_TOTAL_FIELDS_LIMIT("Elastic.MappingTotalFieldsLimit", 1000L, false),
    ELASTIC_MAX_INNER_RESULT_WINDOW("Elastic.MaxInnerResultWindow", 100L, false),
    ELASTIC_MAX_RESULT_WINDOW("Elastic.MaxResultWindow", 10000L, false),
    ELASTIC_REQUEST_TIMEOUT("Elastic.RequestTimeout", 30L, true),
    EMPTY_TASK_USER_NAME("EmptyTaskUserName", null, false),
    EXACT_SEARCH("ExactSearch", false, false),
    FORM_DATACHOOSER_AUTOMAPPING_ENABLED("Form.DataChooser.AutoMappingEnabled", true, false),
    LOGS_PARAMS_LIMIT("Logs.ParamsLimit", 1000L, false),
    OPTIONAL_VIEWS_RIGHT("OptionalViewsRight", false, false),
    SELF_PASSWORD_ASSIGN_LINK_EXPIRATION_TIME("SelfPasswordAssignLinkExpirationTime", 24L, false),
    SHARK_PROCESS_LOCK_SHORT_TIMEOUT("Shark.ProcessLockShortTimeout", 5L, false),
    SHARK_TRANSACTION_ACQUIRE_SHORT_TIMEOUT("Shark.TransactionAcquireShortTimeout", 5L, false),
    SHOW_CALENDAR_CART("ShowCalendarCart", false, false),
    SINGLE_SESSION("SingleSession", false, false),
    STRUTS_FORM_SIZE("Struts.FormSize", 100L, true),
    /**
     * The default is one string holding two entries separated by a semicolon.
     */
    SUPPORTED_LANGUAGES("SupportedLanguages", "pl;en", true),
    UNIVERSAL_PASSWORD("UniversalPassword", null, false),
    UNIVERSAL_PASSWORD_ALLOW_MOBILE("UniversalPasswordAllowMobile", false, false),
    /**
     * Evaluated once, when the enum is initialized, from the JVM's temporary directory property.
     */
    WORKING_DIRECTORY("WorkingDirectory", System.getProperty("java.io.tmpdir"), true);

    /**
     * Compared exactly by byKey and doesNeedRestart; keys should be distinct, since the first
     * match in declaration order wins.
     */
    private final String key;

    /**
     * Typed by the constant: String, Boolean, Long or null.
     */
    private final Object defaultValue;

    private final boolean needsRestart;

    DefinedSystemParameter(String key, Object defaultValue, boolean needsRestart) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.needsRestart = needsRestart;
    }

    public String getKey() {
        return key;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * @throws IllegalArgumentException when no defined parameter has this key
     */
    public static DefinedSystemParameter byKey(String key) {
        // Linear scan: byKey("DecimalSeparator") returns DECIMAL_SEPARATOR, while
        // byKey("decimalseparator") or byKey(null) falls through to the exception, because equals
        // is case-sensitive and no stored key is null.
        for (DefinedSystemParameter parameter : values()) {
            if (parameter.key.equals(key)) {
                return parameter;
            }
        }
        // The message carries the requested key, null included, to show which lookup failed.
        throw new IllegalArgumentException("No defined system parameter with key " + key);
    }

    /**
     * A key that no defined parameter has never needs a restart.
     */
    public static boolean doesNeedRestart(String key) {
        // Same scan as byKey: "Elastic.Enabled" gives true, "Elastic.MaxResultWindow" gives false,
        // and an unknown or null key ends the loop without a match.
        for (DefinedSystemParameter parameter : values()) {
            if (parameter.key.equals(key)) {
                return parameter.needsRestart;
            }
        }
        return false;
    }
}
