/*
 * Starts the root context and uploads a process with three string variables (city, code, town).
 * Each variable has an active autoMapping definition and a legacy chooser on Cities with its own
 * mappings. The test starts the process, takes its one activity, and asks AutoMappingExecutor to
 * fill three imported rows that set only city. The chooser's row for each imported value fills the
 * variables it maps, and those variables' own choosers map back to each other. The test expects
 * complete rows for matching values and an empty city left as it was.
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.StartTestContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Imported rows filled by the data choosers that the process's variables declare, as the program's
 * root context runs them on a running activity: the chooser's best row for each imported value.
 */
class AutoMappingTest {

    /** A legacy data chooser, named by its class in the variable's declaration. */
    public static class Cities implements DataChooser {

        @Override
        public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder,
                Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
            // The search text comes from this criterion and is matched case-insensitively against
            // "name code". Paging and sorting arguments are ignored. "ber" matches both "bergen
            // bgo" and "berlin ber", and the test expects Bergen. An empty text matches all three
            // rows.
            String query = mCriteria.get("GetDataChooserContentServlet_parameter_query").toLowerCase();
            return Stream.of("Bergen;BGO", "Berlin;BER", "Oslo;OSL").map(row -> row.split(";"))
                    .filter(row -> (row[0] + " " + row[1]).toLowerCase().contains(query)).map(row -> Map.of("name", row[0], "code", row[1])).toList();
        }

        @Override
        public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
            // Counts the whole result, with no limit, for the same criteria.
            return getDataChooserResult(0, Integer.MAX_VALUE, "", "", mCriteria, mCustomKeys).size();
        }
    }

    /**
     * Each mapping line pairs a result column with a variable and a label: name fills city in the
     * city chooser, and code fills code. formCriteria is left empty.
     */
    private static String chooser(String field, String mappings) {
        return "<DataField Id='" + field + "' Name='" + field + "'><DataType><BasicType Type='STRING'/></DataType><ExtendedAttributes>"
                + "<ExtendedAttribute Name='DATA_CHOOSER_DEFINITION' Value='{&quot;autoMapping&quot;:{&quot;active&quot;:true}}'/>"
                + "<ExtendedAttribute Name='DATA_CHOOSER' Value='class=" + Cities.class.getName() + "&#10;formCriteria=&#10;" + mappings + "'/>"
                + "</ExtendedAttributes></DataField>";
    }

    @Test
    void eachImportedValueTakesTheChoosersBestRow() throws Exception {
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        try (root) {
            String process = "h7am" + UUID.randomUUID().toString().replace("-", "");
            SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'>"
                    + "<WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='trip'><DataFields>"
                    + chooser("city", "mapping1=name;city;City&#10;mapping2=code;code;Code")
                    + chooser("code", "mapping1=code;code;Code&#10;mapping2=name;town;Town") + chooser("town", "mapping1=name;town;Town&#10;mapping2=code;code;Code")
                    + "</DataFields><Activities><Activity Id='a' Name='a'><Implementation><No/></Implementation></Activity></Activities>"
                    + "</WorkflowProcess></WorkflowProcesses></Package>");
            // Loads the uploaded package before createProcess refers to it.
            SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
            SharkTransaction t = Shark.getInstance().createTransaction();
            SharkConnection connection = Shark.getInstance().getSharkConnection();
            connection.connect(t, "admin", "", "", "");
            WfProcess wfProcess = connection.createProcess(t, process + "_pkg", process);
            wfProcess.start(t);
            // The process has a single activity, "a", so the first step of the iterator is that
            // activity.
            WfActivity activity = wfProcess.get_iterator_step(t).get_next_n_sequence(t, 1)[0];
            // The process and activity are committed before the executor receives their keys.
            t.commit();

            List<Map<String, Object>> rows = root.getBean(AutoMappingExecutor.class).applyDataChoosersAutoMappings(
                    List.<Map<String, Object>>of(Map.of("city", "ber"), Map.of("city", "OSLO"), Map.of("city", "")), false, Set.of(), wfProcess.key(), activity.key());

            // code and town map each other: each chooser runs once on the way and the cycle ends
            assertEquals(Map.of("city", "Bergen", "code", "BGO", "town", "Bergen"), rows.get(0));
            // "OSLO" matches Oslo because the chooser lowercases the search text.
            assertEquals(Map.of("city", "Oslo", "code", "OSL", "town", "Oslo"), rows.get(1));
            // An empty imported value is left as it was; the test expects no chooser row to
            // replace it.
            assertEquals("", rows.get(2).get("city"));
        }
    }
}
