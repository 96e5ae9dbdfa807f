package com.valdador.pwfl.workflow.activity.transfer;

import com.valdador.plugin.framework.service.Provides;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service that transfer assigned user to another user.
 *
 */

@Transactional
@Provides(TransferActivityService.class)
@Service("transferActivityService")
public class TransferActivityServiceImpl implements TransferActivityService {

	private static final Logger log = LoggerFactory.getLogger(TransferActivityServiceImpl.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void transfer(String processId, String activityId, Map<String, Set<String>> transfers, boolean replaceVariables) {
		// Any failure, including constructor assertions on blank IDs or empty user sets, is
		// logged and passed on to the caller.
		try {
			// An empty transfers map fails the non-empty assertion and is passed on to the caller.
			TransferActivity transferActivity = new TransferActivity(processId, activityId, transfers, replaceVariables);
			transferActivity.transfer();
		} catch (Exception e) {
			log.error("Wystąpił błąd podczas zmiany użytkowników ", e);
			if (e instanceof RuntimeException) throw (RuntimeException) e;
			throw new RuntimeException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void transfer(String processId, String activityId, String oldUserName, Set<String> newUsersNames, boolean replaceVariables) {
		try {
			// A null oldUserName is rejected by the constructor, logged here and passed on.
			TransferActivity transferActivity = new TransferActivity(processId, activityId, oldUserName, newUsersNames, replaceVariables);
			transferActivity.transfer();
		} catch (Exception e) {
			log.error("Wystąpił błąd podczas zmiany użytkowników ", e);
			if (e instanceof RuntimeException) throw (RuntimeException) e;
			throw new RuntimeException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void transfer(String processId, String activityId, Set<String> newUsersNames, boolean replaceVariables) {
		try {
			TransferActivity transferActivity = new TransferActivity(processId, activityId, newUsersNames, replaceVariables);
			transferActivity.transfer();
		} catch (Exception e) {
			log.error("Wystąpił błąd podczas zmiany użytkowników ", e);
			if (e instanceof RuntimeException) throw (RuntimeException) e;
			throw new RuntimeException(e);
		}
	}

}
