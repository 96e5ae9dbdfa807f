/*
 * Builds the search-form variable definitions for one process definition from its XPDL. Inside a
 * Shark transaction the workflow process is loaded, each of its variables that has a DataField
 * becomes a DTO, and the list is sorted by display name. Each DTO takes its id and basic type from
 * the DataField, type refinements and combo values from the SUBTYPE and VALUES extended
 * attributes, a localized name from the XPDL i18n keys and an extended type from the
 * advance-search resolver.
 */
package com.valdador.pwfl.process.variables;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.DateType;
import com.valdador.pwfl.search.AdvanceSearchVariableTypeResolver;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ProcessVariableServiceImpl implements ProcessVariableService {

	@Autowired
	private TransactionWrapper transactionWrapper;
	@Autowired
	private VariableTypeResolver variableTypeResolver;
	@Autowired
	private AdvanceSearchVariableTypeResolver advanceSearchVariableTypeResolver;

	@Override
	public List<SearchFormVariableDefinitionDto> getVariablesForProcessDefinition(String processDefId) {
		// The whole lookup runs inside a Shark transaction.
		return transactionWrapper.doInSharkTransaction((SharkTransaction transaction) -> {
			WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
			// The variable map's keys are cast to String one by one, and keys without a DataField
			// come back null and are dropped. Sorting uses the localized names,
			// case-insensitively, so "beta", "Alpha", "alpha2" come out as Alpha, alpha2, beta.
			List<SearchFormVariableDefinitionDto> variables = (List<SearchFormVariableDefinitionDto>) workflowProcess.getAllVariables()
					.keySet()
					.stream()
						.map(key -> toVariableDefinitionDto(workflowProcess, processDefId, (String) key))
							.filter(Objects::nonNull)
							.sorted(Comparator.comparing(SearchFormVariableDefinitionDto::getName, String.CASE_INSENSITIVE_ORDER))
								.collect(Collectors.toList());
			return variables;
		});
	}
	
	/**
	 * Order matters: the basic type is set before extractSubtype so it can be replaced by DATE,
	 * and extractComboValues runs after it so it can clear the subtype. The extended type is
	 * looked up by the DataField id set first.
	 */
	private SearchFormVariableDefinitionDto toVariableDefinitionDto(WorkflowProcess workflowProcess, String processDefinitionId, String rawVariableName) {
		DataField dataField = workflowProcess.getDataField(rawVariableName);
		if(dataField == null) {
			return null;
		}
		SearchFormVariableDefinitionDto variableDefinitionDto = new SearchFormVariableDefinitionDto();
		variableDefinitionDto.setId(dataField.getId());		
		DataType dataType = dataField.getDataType();
		variableDefinitionDto.setRawType(dataType.getDataTypes().getBasicType().getType());
		ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();		
		extractSubtype(variableDefinitionDto, variableExtendedAttributes, dataField, dataType);
		extractComboValues(variableDefinitionDto, variableExtendedAttributes);
		extractName(variableDefinitionDto, processDefinitionId, rawVariableName);
		AdvanceSearchVariableType extendedType = advanceSearchVariableTypeResolver.resolveVariableExtendedType(processDefinitionId, variableDefinitionDto.getId());
		variableDefinitionDto.setExtendedType(extendedType);
		return variableDefinitionDto;
	}

	/**
	 * isArray is always set. A SUBTYPE of DATE on a field guessed as DateType changes rawType to
	 * DATE and leaves rawSubType unset. Any other SUBTYPE, including DATE on a non-date field,
	 * becomes rawSubType. Without SUBTYPE, a STRING field guessed as ArrayType gets rawSubType
	 * STRING.
	 */
	private void extractSubtype(
			SearchFormVariableDefinitionDto variableDefinitionDto,
			ExtendedAttributes variableExtendedAttributes,
			DataField dataField, DataType dataType) {
		variableDefinitionDto.setIsArray(variableTypeResolver.isArrayType(dataField));
		if(variableExtendedAttributes.containsElement("SUBTYPE")){
			ExtendedAttribute attribute = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
			if(attribute.getVValue().equals("DATE")
					&& variableTypeResolver.guessType(dataField) instanceof DateType) {
				variableDefinitionDto.setRawType("DATE");
			}
			else {
				variableDefinitionDto.setRawSubType(attribute.getVValue());
			}
		}
		else if(dataType.getDataTypes().getBasicType().getType().equals("STRING")
				&& variableTypeResolver.guessType(dataField) instanceof ArrayType) {
			variableDefinitionDto.setRawSubType("STRING");
		}		
	}

	private void extractComboValues(SearchFormVariableDefinitionDto variableDefinitionDto,
			ExtendedAttributes variableExtendedAttributes) {
		if(variableExtendedAttributes.containsElement("VALUES")){
			ExtendedAttribute attribute = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
			String values = attribute.getVValue();
			// Single quotes are escaped with a backslash before splitting on newlines, so the
			// value a'b, a newline, then c gives the entries a\'b and c. String.split drops
			// trailing empty entries.
			String[] valuesArray = values.replaceAll("'", "\\\\'").split("\n");			
			variableDefinitionDto.setComboValues(Arrays.asList(valuesArray));
			variableDefinitionDto.setIsComboType(true);
			// The check uses the unescaped value and the first '>' in it: "<x>" has it at 2, which
			// equals length 3 minus 1, so it is not a combo. "<a>b>" has it at 2, not 4, so it
			// stays a combo. The split values are kept either way.
			if(values.indexOf('<') == 0 && values.indexOf('>') == values.length()-1){
				variableDefinitionDto.setIsComboType(false);
				variableDefinitionDto.setRawSubType(null);
			}
		}
	}

	private void extractName(SearchFormVariableDefinitionDto variableDefinitionDto, String processDefinitionId, String rawVariableName) {
		// The locale comes from Spring's thread-bound LocaleContextHolder, so names follow the
		// current request's locale. The key is built from package, process and the raw variable
		// name.
		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
		String name = xpdl.getString(
								XpdlKey.forPackage(packageId)
									.forProcess(processDefinitionId)
										.forDataField(rawVariableName)
											.getKey());
		variableDefinitionDto.setName(name);
	}

}
