package com.valdador.pwfl.administration.processHeaderField;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What saving a list of header fields did: the fields saved anew, those whose position changed and
 * those deleted.
 */
@Getter
@Setter
public class DefaultProcessHeaderFieldsStatus {

    private List<ProcessHeaderField> savedFields;
    private List<ProcessHeaderField> updatedFields;
    private List<ProcessHeaderField> deletedFields;
}
