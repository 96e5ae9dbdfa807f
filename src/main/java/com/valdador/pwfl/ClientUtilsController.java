/*
 * Exposes a JSON endpoint under /clientUtils that looks up a user by login and returns that user's
 * name with the last name first.
 */
package com.valdador.pwfl;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;

import java.util.HashMap;
import java.util.Map;

import jxl.common.Logger;

import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/clientUtils")
public class ClientUtilsController
{
    Logger log = Logger.getLogger(ClientUtilsController.class);

    @Autowired
    UserFinder userFinder;
    
    /**
     * Returns a map with a single key, "inversedUserRealName", holding the last name, a space and
     * the first name. For last name X and first name Y the value is "X Y". When no user matches
     * the login, an empty map is returned.
     */
    @RequestMapping("/getInversedUserRealName")
    @ResponseBody
    public Map<String, String> getVatRates(@RequestParam String login) throws JSONException
    {
        Map<String, String> result = new HashMap<>();
        User user = userFinder.findByUserName(login);

        if(user != null)
        {
            result.put("inversedUserRealName", user.getLastName() + " " + user.getFirstName());
        }

        return result;
    }
}
