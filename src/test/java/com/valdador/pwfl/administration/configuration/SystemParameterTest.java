/*
 * Checks SystemParameter and DefinedSystemParameter on their own, with no Spring context. A
 * PASSWORD value is stored in a form unlike the text it was given and read back plain. A LONG
 * value is parsed into a Long. Defined parameters are found only by a known key.
 */
package com.valdador.pwfl.administration.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SystemParameterTest {

    @Test
    void aPasswordIsKeptEncryptedAndReadPlain() {
        SystemParameter parameter = new SystemParameter("Mail.Password", ParameterType.PASSWORD, new Category("mail"));
        parameter.setValue("s3cret");

        // getValueString gives the stored form and getValue the decoded one, so for a PASSWORD
        // parameter the first must differ from the text set and the second must equal it.
        assertNotEquals("s3cret", parameter.getValueString());
        assertEquals("s3cret", parameter.getValue());
    }

    @Test
    void aValueIsReadInTheParameterType() {
        SystemParameter parameter = new SystemParameter("Cache.Limit", ParameterType.LONG, new Category("cache"));
        // A parameter given no value yet reports isNull.
        assertTrue(parameter.isNull());
        parameter.setValue("250");

        // The text 250 goes through the LONG type, so the boxed Long 250L comes out, not the
        // string.
        assertEquals(250L, parameter.getValue());
    }

    @Test
    void aDefinedParameterIsFoundByItsKeyOnly() {
        assertEquals(DefinedSystemParameter.SUPPORTED_LANGUAGES, DefinedSystemParameter.byKey("SupportedLanguages"));
        // byKey throws for an unknown key, while doesNeedRestart answers false for the same key
        // instead of throwing.
        assertThrows(IllegalArgumentException.class, () -> DefinedSystemParameter.byKey("NoSuchKey"));
        assertTrue(DefinedSystemParameter.doesNeedRestart("SupportedLanguages"));
        assertFalse(DefinedSystemParameter.doesNeedRestart("NoSuchKey"));
    }
}
