/*
 * Transactional service over view calendar shares; all operations come from EditableServiceImpl,
 * and the constructor fills its inherited dao field.
 */
package com.valdador.pwfl.calendar.view;

import com.valdador.pwfl.calendar.view.api.ViewCalendarShareService;
import com.valdador.pwfl.util.EditableServiceImpl;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class ViewCalendarShareServiceImpl extends EditableServiceImpl<ViewCalendarShareEntity, Long, ViewCalendarShareEntityDao>
        implements ViewCalendarShareService {

    ViewCalendarShareServiceImpl(ViewCalendarShareEntityDao dao) {
        this.dao = dao;
    }
}
