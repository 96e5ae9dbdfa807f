/*
 * Records, once for each user and message, that the user has read a system message, stamped with
 * the current time.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SystemMessageReadHistoryServiceImpl extends EditableServiceImpl<SystemMessageReadHistory, Long, SystemMessageReadHistoryDao> implements SystemMessageReadHistoryService {

	@Autowired
	public void setDao(SystemMessageReadHistoryDao dao) {
		this.dao = dao;
	}

	@Transactional
	@Override
	public void markAsRead(SystemMessage systemMessage, String userName) {
		// A repeated call for the same user and message returns here, which keeps the first read
		// date and adds no second record.
		if(dao.exists(userName, systemMessage.getId())) {
			return;
		}

		SystemMessageReadHistory systemMessageReadHistory = SystemMessageReadHistory.builder()
				.systemMessage(systemMessage)
				.userName(userName)
				.readDate(new Date())
				.build();
		dao.save(systemMessageReadHistory);
	}
}
