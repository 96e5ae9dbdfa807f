package com.talrarex.CUF.util.DataChoosers;

import com.valdador.cuf.form.datachooser.UserChooser;

/**
 * The data chooser of users under the name that the complaint process's choosers call it by: the
 * users of a role (its id alone in "roles"), narrowed by the typed text in what "filterBy" names.
 */
public class GetUsersWithConditions extends UserChooser {
}
