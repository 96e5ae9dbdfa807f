package com.valdador.pwfl.administration.processField;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What saving a list of process fields did: the fields saved anew, those whose position changed
 * and those deleted.
 */
@Getter
@Setter
public class DefaultProcessFieldsStatus {

    private List<ProcessField> savedFields;
    private List<ProcessField> updatedFields;
    private List<ProcessField> deletedFields;
}
