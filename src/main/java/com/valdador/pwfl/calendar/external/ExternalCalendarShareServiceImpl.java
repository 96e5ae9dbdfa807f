/*
 * Generic editable service over share rows, with no added logic.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.calendar.external.api.ExternalCalendarShareService;
import com.valdador.pwfl.util.EditableServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class ExternalCalendarShareServiceImpl extends EditableServiceImpl<ExternalCalendarShareEntity, Long, ExternalCalendarShareEntityDao>
        implements ExternalCalendarShareService {

    /**
     * The DAO arrives through this setter into the inherited dao field; there is no constructor
     * injection.
     */
    @Autowired
    public void setDao(ExternalCalendarShareEntityDao dao) {
        this.dao = dao;
    }
}
