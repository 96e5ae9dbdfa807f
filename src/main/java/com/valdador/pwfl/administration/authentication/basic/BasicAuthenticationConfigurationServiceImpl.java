/*
 * Saves and lists basic authentication configurations. A save is refused when the id is missing or
 * already stored; otherwise the work is delegated to the DAO.
 */
package com.valdador.pwfl.administration.authentication.basic;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(BasicAuthenticationConfigurationService.class)
public class BasicAuthenticationConfigurationServiceImpl
        extends EditableServiceImpl<BasicAuthenticationConfiguration, String, BasicAuthenticationConfigurationDao>
        implements BasicAuthenticationConfigurationService {

    @Autowired
    private MessageHelperBean messageHelperBean;

    @Autowired
    public void setDao(BasicAuthenticationConfigurationDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public String save(BasicAuthenticationConfiguration entity) {
        // Only null is rejected here; an empty or blank id passes this check and goes on to the
        // duplicate lookup.
        if (entity.getId() == null) {
            throw new BasicAuthenticationConfigurationException(
                    messageHelperBean.getMessage("Nie_podano_id_konfiguracji")
            );
        }

        // An existing record with the same id blocks the save, so this method never overwrites.
        if (dao.get(entity.getId()) != null) {
            throw new BasicAuthenticationConfigurationException(
                    messageHelperBean.getMessage("Konfiguracja_o_podanym_id_juz_istnieje")
            );
        }
        return dao.save(entity);
    }

    /**
     * Passes the sorter unchanged to the DAO, which orders the results by its property and
     * direction.
     */
    @Transactional
    public List<BasicAuthenticationConfiguration> getAll(Sorter sorter) {
        return dao.getAll(sorter);
    }
}
