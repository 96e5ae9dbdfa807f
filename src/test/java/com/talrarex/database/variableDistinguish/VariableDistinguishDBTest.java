/*
 * Exercises the static VariableDistinguishDB calls against the database from database-context.xml,
 * which is closed by try-with-resources. Two distinctions are added to one view, but only one is
 * for the tested variable. The test reads that one back by its generated id, changes its color and
 * saves it. It then checks lookups by variable and by view, and finally checks that deleting by
 * view removes every distinction of that view.
 */
package com.talrarex.database.variableDistinguish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The legacy access to a view's variable distinctions, on the table of the newer entity.
 */
class VariableDistinguishDBTest {

    @Test
    void distinctionsAreKeptPerViewAndVariable() {
        try (GenericXmlApplicationContext context = new GenericXmlApplicationContext("classpath:database-context.xml")) {
            // Both names are derived from the clock so that rows from earlier runs don't match the
            // view or variable.
            String view = "h7v" + System.nanoTime() % 100000000, variable = "h7var" + System.nanoTime();
            long late = VariableDistinguishDB.addVariableDistinguish(new VariableDistinguishTable(view, "/img/late.png", variable, "State", "red", "TEXT", "BOLD", "late", null));
            // A second distinction on the same view uses variable "other", so the lookup by
            // variable gives 1 while the lookup by view gives 2.
            VariableDistinguishDB.addVariableDistinguish(new VariableDistinguishTable(view, null, "other", "Other", "blue", "TEXT", "NORMAL", "x", null));

            VariableDistinguishTable stored = VariableDistinguishDB.getVariablesDistinguishById(late);
            assertEquals("/img/late.png", stored.getImagePath());
            stored.setColor("green");
            // The changed color must be read back through a different lookup, which shows that it
            // was stored and not just kept on the object.
            VariableDistinguishDB.changeVariableDistinguish(stored);
            List<VariableDistinguishTable> byVariable = VariableDistinguishDB.getAllVariablesDistinguishByVariableId(variable);
            assertEquals(1, byVariable.size());
            assertEquals("green", byVariable.get(0).getColor());
            assertEquals(2, VariableDistinguishDB.getAllVariablesDistinguish(view).size());

            VariableDistinguishDB.deleteAllVariableDistinguish(view);
            assertTrue(VariableDistinguishDB.getAllVariablesDistinguish(view).isEmpty());
            // After the view is deleted, the lookup by id gives null rather than throwing.
            assertNull(VariableDistinguishDB.getVariablesDistinguishById(late));
        }
    }
}
