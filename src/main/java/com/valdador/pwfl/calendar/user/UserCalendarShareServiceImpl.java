/*
 * Transactional service over user calendar shares; all its operations come from
 * EditableServiceImpl.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.calendar.user.api.UserCalendarShareService;
import com.valdador.pwfl.util.EditableServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class UserCalendarShareServiceImpl extends EditableServiceImpl<UserCalendarShareEntity, Long, UserCalendarShareEntityDao>
        implements UserCalendarShareService {

    /**
     * Setter injection fills the inherited dao field that EditableServiceImpl's operations work
     * through.
     */
    @Autowired
    public void setDao(UserCalendarShareEntityDao dao) {
        this.dao = dao;
    }
}
