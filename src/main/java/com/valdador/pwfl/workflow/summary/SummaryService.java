package com.valdador.pwfl.workflow.summary;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.util.CoreTools;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * What the process summaries read from the program's views.
 */
@Service
public class SummaryService {

	/**
	 * The process type that the view is restricted to (its procDefId criterion); empty where the
	 * view sets none.
	 */
	@Transactional
	public Optional<String> getProcessDefIdFromView(String viewId) {
		return Optional.ofNullable(CoreTools.getAdvanceSearchVariableByNameAndViewId("procDefId", viewId))
				.map(AdvanceSearchVariableTable::getValue)
				.filter(StringUtils::isNotBlank);
	}
}
