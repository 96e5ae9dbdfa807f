/*
 * Rewrites string variables of a process and one of its activities so that references to any of
 * the old users point to the new user. replace resolves user details through the user cache and
 * loads the process definition's replacement definitions through a short-lived cache. It then runs
 * replaceForContext on the process context and then on the activity context. Each variable value
 * is split on semicolons, and each piece that equals an old user's login or full name is swapped
 * for the new user's value of the same kind. Both contexts are written back and index
 * synchronization is scheduled only if some value changed.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.talrarex.util.ProcessIndexesSynchronization;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.transfer.replacement.UserReplacementInfo;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class VariableReplacementServiceImpl implements VariableReplacementService {

	/**
	 * Context variables with these ids are never rewritten, even when the process has no
	 * definitions and every other variable is a candidate.
	 */
	private static List<String> VARIABLES_TO_IGNORE = Arrays.asList("Initiator", "Action",
			"Transaction", "ActivityId", "ProccessId");

	@Autowired
	private ReplacementService replacementService;

	@Autowired
	private UserInfoCache userCache;

	/**
	 * Maps a process definition id to its replacement definitions.
	 */
	private LoadingCache<String, List<Replacement>> replacementCache;

	@PostConstruct
	public void init() {
		// Entries expire 10 seconds after loading, so definitions added or removed through
		// ReplacementService can take up to that long to affect replace.
		this.replacementCache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.SECONDS)
				.build(new CacheLoader<String, List<Replacement>>() {
					@Override
					public List<Replacement> load(String processDefId) {
						return replacementService.findByProcessDefId(processDefId);
					}
				});
	}

	@Override
	public void replace(String processId, String activityId, List<String> oldUsernames, String newUsername)
			throws ExecutionException {
		ProcessService processService = ServiceFactory.getProcessService();
		ActivityService activityService = ServiceFactory.getActivityService();
		boolean replaced = false;
		// Each old username is resolved through the user cache, and the list keeps the order of
		// oldUsernames.
		List<UserReplacementInfo> oldUserInfoList = oldUsernames.stream().map(username -> {
			UserInfo userInfo = userCache.get(username);
			return mapUserInfoToUserReplacementInfo(userInfo);
		}).collect(Collectors.toList());
		UserReplacementInfo newUserInfo = mapUserInfoToUserReplacementInfo(userCache.get(newUsername));
		// Definitions are read through the cache. A failure inside the loader surfaces as the
		// ExecutionException this method declares.
		List<Replacement> replacements = replacementCache.get(getProcessDefId(processId));

		Map<String, Object> processContext = processService.getProcessContext(processId);
		Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
		// Both contexts are always processed. The two checks are separate, so a change in the
		// process context does not skip the activity context.
		if (replaceForContext(oldUserInfoList, newUserInfo, replacements, processContext)) {
			replaced = true;
		}
		if (replaceForContext(oldUserInfoList, newUserInfo, replacements, activityContext)) {
			replaced = true;
		}
		// Contexts are written back and index synchronization is scheduled only when at least one
		// variable changed.
		if (replaced) {
			processService.setProcessContext(processId, processContext);
			activityService.setActivityContext(processId, activityId, activityContext);
			synchronizeIndexes(processId, activityId);
		}
	}

	private UserReplacementInfo mapUserInfoToUserReplacementInfo(UserInfo userInfo) {
		return UserReplacementInfo.builder().firstName(userInfo.getFirstName()).lastName(userInfo.getLastName())
				.username(userInfo.getUserName()).build();
	}

	/**
	 * Changes the given context map in place and returns whether any variable was rewritten.
	 * Values that are not strings are left as they are.
	 */
	private Boolean replaceForContext(List<UserReplacementInfo> oldUserInfoList, UserReplacementInfo newUserInfo,
			List<Replacement> replacements, Map<String, Object> context) {
		boolean replaced = false;
		for (Map.Entry<String, Object> entry : context.entrySet()) {
			String variableId = entry.getKey();
			Object objectValue = entry.getValue();
			if (shouldReplace(variableId, replacements) && objectValue instanceof String) {
				String stringValue = (String) objectValue;
				List<UserInfoType> userInfoTypes = findReplacementTypes(variableId, replacements);
				String replacedString = replace(oldUserInfoList, newUserInfo, userInfoTypes, stringValue);
				// Only a real difference is written, so a variable in which no piece matched keeps
				// its original value and does not set the flag.
				if (!replacedString.equals(stringValue)) {
					context.put(variableId, replacedString);
					replaced = true;
				}
			}
		}
		return replaced;
	}

	private String replace(List<UserReplacementInfo> oldUserInfoList, UserReplacementInfo newUserInfo,
			List<UserInfoType> userInfoTypes, String stringValue) {
		// The limit of -1 keeps empty and trailing pieces, so joining with ";" rebuilds the
		// original layout. For example, "a;;old" becomes "a;;new" when old is an old user's login
		// and new is the new user's login.
		return Stream.of(stringValue.split(";", -1)).map(singleStringValue -> {
			// Types are tried in list order, and the first kind whose value for any old user
			// equals the piece decides the result: the new user's value of that same kind.
			for (UserInfoType userInfoType : userInfoTypes) {
				boolean matches = oldUserInfoList.stream().map(userInfoType::extract)
						.anyMatch(extracted -> extracted.equals(singleStringValue));
				if (matches) {
					return userInfoType.extract(newUserInfo);
				}
			}
			return singleStringValue;
		}).collect(Collectors.joining(";"));
	}

	private Boolean shouldReplace(String variableId, List<Replacement> replacements) {
		if (VARIABLES_TO_IGNORE.contains(variableId)) {
			return false;
		}
		return !findReplacementTypes(variableId, replacements).isEmpty();
	}

	private List<UserInfoType> findReplacementTypes(String variableId, List<Replacement> replacements) {
		if (replacements.isEmpty()) {
			// When the process has no definitions, every variable qualifies and both login and
			// full name are matched.
			return Arrays.asList(UserInfoType.values());
		}
		// A variable with several definitions gets one type per definition. A variable with none
		// gets an empty list and is skipped by shouldReplace.
		return replacements.stream().filter(replacement -> replacement.getVariableId().equals(variableId))
				.map(Replacement::getType).collect(Collectors.toList());
	}

	private String getProcessDefId(String processId) {
		ProcessService processService = ServiceFactory.getProcessService();
		// The definition id of the running process is used as the key of the replacement cache.
		ProcessDefinition processDefinition = processService.getProcess(processId, "processDefinition")
				.getProcessDefinition();
		return processDefinition.getProcessDefinitionId();
	}

	private void synchronizeIndexes(String processId, String activityId) {
		// Inside a Shark transaction, records this activity as the last changed one under a
		// per-process context key and registers a ProcessIndexesSynchronization for the process.
		TransactionWrapper.get().doInSharkTransaction((TransactionWrapper.SharkRunnable) sharkTransaction -> {
			ExtendedSharkTransaction transaction = SharkTransactionInternalUtils
					.getAsExtendedSharkTransaction(sharkTransaction);
			transaction.addContextProperty(ProcessIndexesSynchronization.LAST_CHANGED_ACTIVITY + processId, activityId);
			transaction.addTransactionSynchronization(new ProcessIndexesSynchronization(processId));
		});
	}
}
