/*
 * Loads saved search views, their variables and their shares through the current Hibernate
 * session, each query in a fixed order. exportConfiguration takes the views chosen for export and
 * reads every variable and share once. For each view it keeps only the rows that point at that
 * view and puts them into the view's DTO. The result keeps the order of the given views, and an
 * empty list gives an empty result, though both queries still run.
 */
package com.valdador.pwfl.configuration.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewConverter;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewProtectionConverter;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewVariableConverter;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The saved search views, their variables and their shares, as the configuration transfer reads
 * them; a view's variables and shares travel in its DTO.
 */
@Component
public class ConfigurationExportViews {

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional
    public List<UserSearchViewTable> getAllViews() {
        return sessionFactory.getCurrentSession().createQuery("from UserSearchViewTable order by viewName, id", UserSearchViewTable.class).list();
    }

    @Transactional
    public List<AdvanceSearchVariableTable> getAllViewsVariables() {
        // Ordering by view and position keeps each view's variables in position order after the
        // filter in exportConfiguration.
        return sessionFactory.getCurrentSession().createQuery("from AdvanceSearchVariableTable order by viewid, position", AdvanceSearchVariableTable.class).list();
    }

    @Transactional
    public List<UserSearchViewProtectionTable> getAllViewsProtections() {
        return sessionFactory.getCurrentSession().createQuery("from UserSearchViewProtectionTable order by viewId, id", UserSearchViewProtectionTable.class).list();
    }

    @Transactional
    public List<ConfigurationDtoView> exportConfiguration(List<UserSearchViewTable> views) {
        // Calls from inside this class skip the Spring proxy, so both reads join this method's
        // transaction. Each list is loaded once and then scanned for every view.
        List<AdvanceSearchVariableTable> variables = getAllViewsVariables();
        List<UserSearchViewProtectionTable> protections = getAllViewsProtections();
        List<ConfigurationDtoView> viewsDto = new ArrayList<>();
        for (UserSearchViewTable view : views) {
            ConfigurationDtoView dto = ConfigurationDtoViewConverter.convertToDto(view);
            // A variable names its view as text, so the view id is turned into a string first: id
            // 42 matches "42", and a null viewid matches nothing.
            dto.getVariables().setList(ConfigurationDtoViewVariableConverter.convertToDto(variables.stream()
                    .filter(v -> String.valueOf(view.getId()).equals(v.getViewid())).collect(Collectors.toList())));
            dto.getProtections().setList(ConfigurationDtoViewProtectionConverter.convertToDto(protections.stream()
                    .filter(p -> Objects.equals(view.getId(), p.getViewId())).collect(Collectors.toList())));
            viewsDto.add(dto);
        }
        return viewsDto;
    }
}
