package com.valdador.pwfl.view.service.advancedSearchVariables;

import com.talrarex.database.AdvanceSearchVariableDto;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * A view's search variable as the web shows it: named, in the request's language, as the process
 * definition of the view names its data field; a variable of no definition keeps its own name.
 */
@Component
class AdvanceSearchVariableMapper {

	AdvanceSearchVariableDto fromEntity(AdvanceSearchVariableTable variable, String processDefinitionId) {
		String packageId = processDefinitionId == null ? null
				: XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
		String translatedName = packageId == null ? variable.getName()
				: new I18Nxpdl(LocaleContextHolder.getLocale()).getStringWithDefault(XpdlKey.forPackage(packageId)
						.forProcess(processDefinitionId).forDataField(variable.getName()).getKey(), variable.getName());
		return AdvanceSearchVariableDto.builder()
				.id(variable.getId())
				.viewId(variable.getViewid())
				.name(variable.getName())
				.translatedName(translatedName)
				.build();
	}
}
