/*
 * Setter that records the current user in the process context. The first custom parameter names
 * the variable for the login and the second names the variable for the user's full name. The login
 * comes from the acceptance form, and the full name from the user that FinderFactory's UserFinder
 * finds by that login.
 */
package com.talrarex.util.extension.P0050.setters;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Map;

@Setter(description = "Setter ustawia login oraz imie i nazwisko w polach z parametru ",
parameters = { "pole loginu", "pole imienia i nazwiska" })
public class UstawBiezacegoUzytkownika implements VariablesSetter
{

    @Override
    public Map<String, Object> set(AcceptanceActivityForm acceptanceActivityForm, CustomParameter... customParameters)
    {
        Map<String, Object> mProcessMap = acceptanceActivityForm.getProcessContext();
        // At least two parameters are required; with fewer, ArrayIndexOutOfBoundsException is
        // thrown.
        String sLoginId = customParameters[0].getId();
        String sNazwaUzytkownikaId = customParameters[1].getId();
        
        //login bieżącego użytkownika
        String sLogin = acceptanceActivityForm.getUserId();
        
        UserFinder userFinder = FinderFactory.getUserFinder();
        User user = userFinder.findByUserName(sLogin);
        
        // Both values go into the context map taken from the form, and that same map is returned.
        mProcessMap.put(sLoginId, sLogin);
        mProcessMap.put(sNazwaUzytkownikaId, user.getFullName());

        return mProcessMap;
    }
}
