/*
 * Checks a data chooser's current selection on the server. It either calls the chooser class's own
 * validateResults method, or fetches every record the chooser can return and hands them to the
 * inherited validateAll. The fetch path depends on the chooser: one with a component declaration
 * runs through the evaluator inside an activated DataChooserContext, and one without is called
 * reflectively through getDataChooserResult. Either way, the fetched records are stored in
 * DataChooserCache. A failed check additionally stores the selected row as an invalid value, keyed
 * the same way as the records.
 */
package com.talrarex.util.dcValidator;

import com.google.common.collect.Maps;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserContext;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserEvaluator;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ta klasa ma za zadanie wymusic na backendzie walidacje datachoosera.
 * Wywołujemy klasę servletu datachoosera, która faktycznie wywołuje datachoosera.
 * Dodatkowo, jeżeli jest zaimplemetowana metoda validateResults - uruchamiamy ją.
 */
public class ForceValidator extends AbstractDCValidator {
        
        private static Logger log  = LoggerFactory.getLogger(ForceValidator.class);

        /**
         * Taken from the Spring context when the validator is built; only the declared-chooser
         * path uses it.
         */
        private DataChooserEvaluator evaluator = SpringContext.getBean(DataChooserEvaluator.class);

        public ForceValidator(DataChooserToValidate dctv) {
                super("ForceValidator", dctv);
        }

        @Override
        protected boolean doValidate() {
                boolean isValid;
                // Custom validation takes precedence, and on that path this class neither fetches
                // nor caches any records.
                if (hasCustomValidation()) {
                        isValid = validateUsingInterfaceMethod();
                } else {
                		List<Map<String, String>> records = invokeDataChooser();
                        isValid = validateAll(records);
                }
                
                // Only failures are cached, whichever path made the decision.
                if (!isValid) {
                		addRecordToCacheInvalidValues();
                }
                
                return isValid;
        }

        private boolean hasCustomValidation() {
                try {
                        PlusClassLoader classLoader = new PlusClassLoader();
                        // A ClassNotFoundException for the chooser class counts as having no
                        // custom method, so validation falls back to fetching records instead of
                        // failing. Other exceptions are not caught here.
                        Set<String> methods = classLoader.getClassMethodNames(dataChooser.getServlet(), false);
                        return methods.contains("validateResults");
                } catch (ClassNotFoundException e) {
                        return false;
                }
        }

        private List<Map<String, String>> invokeDataChooser() {
        	log.debug("Waliduje: " + dataChooser.name + " przy użyciu domyślnej metody");
            
        	
        	DataChooserDeclaration declaration = dataChooser.getComponentDeclaration();
        	if (declaration != null) {
        		// Sorts ascending by the root mapping and asks for Integer.MAX_VALUE rows from
        		// offset 0, so the whole result arrives in one page.
        		Pagination pagination = Pagination.create(new Sorter(dataChooser.getRootMappingId(), SortDirection.ASC), 0, Integer.MAX_VALUE);

        		DataChooserResult dcResult = new DataChooserResult(pagination);
        		// The context must be active before evaluator.call. The finally block deactivates
        		// it even when the call throws, so a failed evaluation does not leave the context
        		// active.
        		DataChooserContext.activate(dataChooser.processId, dataChooser.activityId,
        				new ComponentQueryData(pagination, dataChooser.value), dcResult, declaration.getMappings().values());
        		try {
        			evaluator.call(declaration, dataChooser.getActivityContextMap(), dataChooser.getParameters());
        			// dcResult is the same object handed to activate, so it holds whatever the
        			// evaluation produced.
        			List<Map<String, String>> records = dcResult.getData();
        			DataChooserCache.get().put(dataChooser.getName(), dataChooser.getActivityId(),
        					dataChooser.getParameters(), records);
        			return records;
        		} finally {
        			DataChooserContext.deactivate();
        		}
        	} else {
        		PlusClassLoader loader = new PlusClassLoader();
        		// Adds the typed value to the chooser's own criteria map, so the cache entries
        		// written later with these criteria also carry it.
        		dataChooser.criteria.put("GetDataChooserContentServlet_parameter_query", dataChooser.value);

        		// Arguments are offset 0, limit Integer.MAX_VALUE, two empty strings, and copies
        		// of the criteria and custom keys, so the called method cannot alter the chooser's
        		// maps. The order must match cMethodArgs exactly for the reflective lookup.
        		Object[] oMethodArgs = new Object[] {0, Integer.MAX_VALUE, "", "", Maps.newHashMap(dataChooser.criteria), Maps.newHashMap(dataChooser.customKeys)};
        		Class<?>[] cMethodArgs = new Class<?>[] {int.class, int.class, String.class, String.class, Map.class, Map.class};

        		List<Map<String, String>> records = (List<Map<String, String>>) loader.executeClassMethod(dataChooser.servlet, "getDataChooserResult", oMethodArgs, cMethodArgs);
        		DataChooserCache.get().put(dataChooser.getName(), dataChooser.getActivityId(), dataChooser.criteria, dataChooser.customKeys, records);
                return records;
        	}
        }

        private boolean validateUsingInterfaceMethod() {
        	log.debug("Waliduje: " + dataChooser.name + " przy użyciu metody validateResults");
        	PlusClassLoader loader = new PlusClassLoader();
        	dataChooser.criteria.put("GetDataChooserContentServlet_parameter_query", dataChooser.value);
        	
        	// Unlike the default path, these maps are passed as they are, so validateResults works
        	// on the chooser's live criteria, custom keys and mappings.
        	Object[] oMethodArgs = new Object[]{ dataChooser.criteria, dataChooser.customKeys, dataChooser.mappings };
        	Class<?>[] cMethodArgs = new Class<?>[] { Map.class, Map.class, Map.class };

            boolean result = (Boolean) loader.executeClassMethod(dataChooser.servlet, "validateResults", oMethodArgs, cMethodArgs);
            log.debug("Rezultat: " + result);
            return result;
    }

	private void addRecordToCacheInvalidValues() {
		Map<String, String> record = getRecordValues();
		// Uses the same key scheme the records were cached under: criteria and custom keys when
		// there is no declaration, parameters when there is one.
		if (dataChooser.getComponentDeclaration() == null) {
			DataChooserCache.get().putToInvalidValues(dataChooser.getName(), dataChooser.getActivityId(), dataChooser.getCriteria(), dataChooser.getCustomKeys(), record);	
		} else {
			DataChooserCache.get().putToInvalidValues(dataChooser.getName(), dataChooser.getActivityId(), dataChooser.getParameters(), record);
		}
	}

	/**
	 * Builds a map from each mapping key to its current value, for example {"id": "15", "name":
	 * "Smith"}.
	 */
	private Map<String, String> getRecordValues() {
		Map<String, String> record = new HashMap<String, String>();
		dataChooser.getMappings().forEach((k,v) -> record.put(k, v.getValue()));
		return record;
	}
		
}
