package com.talrarex.database.virtualtables;

/**
 * Pieces of the JSON that the virtual tables hand to the browser.
 */
public class JsonHelper
{
    /** {@code "name": "value"}, the value escaped; a null value is written as null. */
    public static String jsonPair( String name, String value )
    {
        return org.json.JSONObject.quote( name ) + ": " + ( value == null ? "null" : org.json.JSONObject.quote( value ) );
    }
}
