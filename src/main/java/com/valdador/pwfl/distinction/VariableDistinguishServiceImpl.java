/*
 * Manages variable distinctions by combining the mapper, the distinction repository and the
 * advance-search variable service. New distinctions are mapped to entities and saved only if their
 * variable exists for their view. Updates load the stored row, copy a fixed set of fields from the
 * mapped input and write it back. Whole-view operations first collect the view's rows, then delete
 * them and optionally save replacements, all inside one transaction.
 */
package com.valdador.pwfl.distinction;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.distinction.domain.Distinction;
import com.valdador.pwfl.distinction.exception.AdvanceSearchVariableNotFoundException;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
class VariableDistinguishServiceImpl implements VariableDistinguishService {

    private final DistinctionEntityRepository distinctionsRepository;
    private final DistinctionMapper distinctionMapper;
    private final AdvanceSearchVariableService advanceSearchVariableService;

    @Override
    public List<VariableDistinguishTable> getDistinctions() {
        return distinctionsRepository.getAll();
    }

    @Override
    public long saveDistinction(Distinction distinction) {
        VariableDistinguishTable distinguishTable = distinctionMapper.toEntity(distinction);
        // The entity stores viewId as a String, so it is parsed here. A non-numeric or null viewId
        // throws NumberFormatException before the lookup runs.
        Optional<AdvanceSearchVariableTable> advanceSearchVariableForView = advanceSearchVariableService.findAdvanceSearchVariableForView(Long.parseLong(distinguishTable.getViewId()), distinguishTable.getVariableId());
        if (advanceSearchVariableForView.isEmpty()) {
            // Nothing is saved when the variable is not registered for the view.
            throw new AdvanceSearchVariableNotFoundException(distinguishTable.getVariableId(), distinguishTable.getViewId());
        }
        return distinctionsRepository.save(distinguishTable);
    }

    @Override
    public void updateDistinction(Distinction distinction, long id) {
        // Loading first means an unknown id throws DistinctionNotFoundException before any mapping
        // is done.
        VariableDistinguishTable distinctionToChange = distinctionsRepository.get(id);
        VariableDistinguishTable changedDistinction = distinctionMapper.toEntity(distinction);

        // Only these six fields are copied. The stored id, viewId, variableId and variableValue2
        // keep their old values whatever the input holds.
        distinctionToChange.setVariableValue(changedDistinction.getVariableValue());
        distinctionToChange.setVariableFormat(changedDistinction.getVariableFormat());
        distinctionToChange.setVariableViewType(changedDistinction.getVariableViewType());
        distinctionToChange.setColor(changedDistinction.getColor());
        distinctionToChange.setBackgroundColor(changedDistinction.getBackgroundColor());
        distinctionToChange.setIcon(changedDistinction.getIcon());

        distinctionsRepository.update(distinctionToChange);
    }

    @Override
    public List<VariableDistinguishTable> getVariableDistinguishTablesForView(long id) {
        return distinctionsRepository.getVariableDistinguishTablesForView(id);
    }

    @Override
    public VariableDistinguishTable getVariableDistinguish(long id) {
        return distinctionsRepository.get(id);
    }

    @Override
    public void deleteVariableDistinguish(long id) {
        // Looking the row up first makes a missing id throw instead of silently deleting nothing.
        VariableDistinguishTable variableDistinguishTable = distinctionsRepository.get(id);
        distinctionsRepository.delete(variableDistinguishTable);
    }

    @Override
    @Transactional
    public void replaceDistinctionsForView(long viewId, List<Distinction> distinctions) {
        // Old rows are removed before the new ones are saved, so a failure in either step rolls
        // back both. The new rows take their view from each mapped distinction, because viewId
        // only selects the rows to delete. These saves go straight to the repository, without the
        // variable check that saveDistinction performs.
        getVariableDistinguishTablesForView(viewId).forEach(distinctionsRepository::delete);
        distinctions.forEach(distinction -> distinctionsRepository.save(distinctionMapper.toEntity(distinction)));
    }

    @Override
    @Transactional
    public void deleteAllVariableDistinguishForView(long viewId) {
        getVariableDistinguishTablesForView(viewId).forEach(distinctionsRepository::delete);
    }
}
