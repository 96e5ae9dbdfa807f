/*
 * String constants for separators, markers and pattern characters that the formatting code joins,
 * splits and compares against.
 */
package com.valdador.pwfl.workflow.variable.format;

public final class Text {

    public static final String EMPTY = "";

    public static final String SPACE = " ";

    public static final String COMA = ",";

    /**
     * When a field's THOUSAND_SEPARATOR attribute equals this value, DisplayValueBuilderImpl uses
     * the null character as separator and turns grouping off.
     */
    public static final String NONE_XPDL = "<NONE>";

    public static final String SEMICOLON = ";";

    public static final String DOT = ".";

    /**
     * This holds a backslash followed by n, two characters rather than a line feed, while ENTER
     * holds the real line feed.
     */
    public static final String NEW_LINE = "\\n";

    public static final String AMPERSANT = "&";

    public static final String REQUIRED_SIGN = "*";

    public static final String QUESTION_SIGN = "?";

    public static final String EQUAL = "=";

    /**
     * It serves as the default for empty numeric strings and as the required-digit character in
     * decimal patterns.
     */
    public static final String ZERO = "0";

    public static final String HASH = "#";

    public static final String PIXEL = "px";

    public static final String VALUE_IS = ": ";

    public static final String ANY_SIGN = "%";

    public static final String ROUND_BRACKET_START = "(";

    public static final String ROUND_BRACKET_STOP = ")";

    public static final String ENTER = "\n";

    public static final String CARRIAGE_RETURN_ENTER = "\r\n";

    public static final String APOSTROPHE = "'";

    public static final String KILOBYTE = "KB";

    public static final String ELLIPSIS = "...";

    public static final String NONE = "none";

    public static final String HTTP = "http";

    public static final String HTTP_POSTFIX = "http://";

    public static final String STAR = "*";

    public static final String TRUE = "true";

    public static final String UNDERSCORE = "_";

    public static final String USERNAME = "USERNAME";

    /**
     * The constructor is private, so the class cannot be instantiated.
     */
    private Text() {

    }

}
