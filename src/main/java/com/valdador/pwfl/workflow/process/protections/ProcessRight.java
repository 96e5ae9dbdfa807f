/*
 * Enumerates the process rights as eight constants, the same count as the right flags in
 * ProcessProtectionDto. Each constant carries a fixed string value, read through the generated
 * getValue getter.
 */
package com.valdador.pwfl.workflow.process.protections;

import java.beans.ConstructorProperties;

import lombok.Getter;

public enum ProcessRight {
    VIEW("Podglad_procesu"), CREATE("Tworzenie_procesu"), DELETE("Usuwanie_procesu"), STATS("Statystyki"),
    HISTORY("Historie_wszystkich_procesow"), HISTORYCOMMENTS("Komentowanie_zadania_na_dowolnym_etapie"),
    PROCESSDASHBOARD("Dostep_do_pulpitu_procesowego"), PROCESSVISIBILITY("Widocznosc_procesu");

    @Getter
    private String value;

    ProcessRight() {
    }

    @ConstructorProperties("value")
    ProcessRight(String value) {
        this.value = value;
    }
}
