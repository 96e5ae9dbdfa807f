/*
 * Data-access contract for password policy profile translations, adding a lookup of all
 * translations for one locale with optional eager joins, and a duplicate check.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;

import java.util.List;
import java.util.Locale;

public interface UserPasswordPolicyProfileTranslationDao extends EditableDao<UserPasswordPolicyProfileTranslation, Long>  {

    List<UserPasswordPolicyProfileTranslation> findByLocale(Locale locale, String... joins);
    boolean translationExists(UserPasswordPolicyProfileTranslation userProfileTranslation);

}
