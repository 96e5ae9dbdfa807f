package com.valdador.pwfl.workflow.constant;

/**
 * The kinds of condition that narrow the documents of a class a user or group may see, as
 * document protections store them: by the values of indexes, or by the users (the user, the user
 * or those the user substitutes, the user's organizational units or those below them) whose
 * processes hold the documents.
 */
public enum DocumentAuthorizationConditionType {

    COMPAREVALUES, USERPROCESS, USERPROCESSORSUBST, USEROUPROCESS, USERSUBOUPROCESS, USEROUS, USERSUBOUS, USEROUSYMBOLS, USERSUBOUSYMBOLS;

    /**
     * The value that a document protection stores.
     */
    public String getValue() {
        return name();
    }

    /**
     * The type of a stored value; null for a value that names none.
     */
    public static DocumentAuthorizationConditionType getType(String value) {
        for (DocumentAuthorizationConditionType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
