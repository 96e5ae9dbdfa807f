package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.shark.SharkWrapperUtils;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ActivityService variant that reads an activity straight from the Shark engine inside a Shark
 * transaction, as SharkProcessServiceImpl does for processes.
 */
@Service("sharkActivityService")
public class SharkActivityServiceImpl extends ActivityServiceImpl implements ActivityService {

	@Autowired
	private SharkTransactionManager sharkTransactionManager;

	/**
	 * Returns null when the engine knows no such activity; any failure is rethrown as
	 * ServiceException.
	 */
	@Override
	@SharkTransactional
	public Activity getActivity(String processId, String activityId, String... joins) {
		SharkTransaction st = sharkTransactionManager.getSharkTransaction();
		try {
			WfActivity act = SharkFunctions.getWfActivity(st, processId, activityId);
			return act == null ? null : SharkWrapperUtils.convertActivity(act, st, joins);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
}
