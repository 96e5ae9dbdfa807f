/*
 * Spring MVC endpoint at /custom/delegations/CheckDelegations that tells whether currentUser is
 * registered as a substitute for userFromTable. It answers by counting Substitution records that
 * link the two user names.
 */
package com.valdador.pwfl.servlet.extension;

import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/custom/delegations")
public class DelegationsController {
	@Autowired
	SubstitutionFinder sf;

	@RequestMapping("CheckDelegations")
	public @ResponseBody boolean CheckDelegations(@RequestParam String userFromTable,
			@RequestParam String currentUser) {
		// The aliases let the criteria filter on userName of both the substituted and the
		// substitute associations. Both names must match exactly, and any count above zero returns
		// true.
		DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
		dc.createAlias("substituted", "substituted");
		dc.add(Restrictions.eq("substituted.userName", userFromTable));
		dc.createAlias("substitute", "substitute");
		dc.add(Restrictions.eq("substitute.userName", currentUser));
		long count = sf.count(dc);
		return count > 0;
	}
}
