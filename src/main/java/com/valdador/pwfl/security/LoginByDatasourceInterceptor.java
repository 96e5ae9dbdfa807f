/*
 * Login hook that, before a system login, maps an unknown login name to a known user through a
 * configured data source. A name that already matches a user is left alone. Otherwise the data
 * source is queried with that name, and its single result row names the real account. The
 * principal is rewritten only when that account exists.
 */
package com.valdador.pwfl.security;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginByDatasourceInterceptor extends AuthenticationInterceptor {

    private static final Logger log = LoggerFactory.getLogger(LoginByDatasourceInterceptor.class);


    /**
     * Id under which the lookup data source must be configured. The query receives the typed login
     * as the parameter userid, and its result row is read through a username column.
     */
    private static final String DATASOURCE_ID = "datasource_login_interceptor";

    @Override
    public void beforeSystemLogin(WorkflowPrincipal principal, LoginType loginType) {
        User userByUserName = FinderFactory.getUserFinder().findByUserName(principal.getUsername());
        if (userByUserName != null) {
            return;
        }
        DataSourceService dataSourceService = SpringContext.getBean(DataSourceService.class);
        DataSourceInstance dataSource = dataSourceService.getDataSource(DATASOURCE_ID);
        Map<String, String> params = Collections.singletonMap("userid", principal.getUsername());
        CountedResult<Map<String, Object>> result = dataSource.execute(params, null);
        List<Map<String, Object>> data = result.getData();
        // Zero rows or several rows both count as no match, so an ambiguous lookup leaves the
        // principal unchanged.
        if (data.size() != 1) {
            return;
        }
        Map<String, Object> stringObjectMap = data.get(0);
        String userName = stringObjectMap.get("username").toString();
        Optional<User> user = Optional.ofNullable(FinderFactory.getUserFinder().findByUserName(userName));
        if (user.isPresent()) {
            // The part before the last slash becomes the domain, while the username keeps the full
            // value. For corp/jdoe the domain becomes corp and the username stays corp/jdoe. A
            // name with no slash changes only the username.
            int slashIndex = userName.lastIndexOf("/");
            if (slashIndex > -1) {
                String domain = userName.substring(0, slashIndex);
                log.info("Domain changed by LoginByDatasourceInterceptor {} -> {}", principal.getDomainName(), domain);
                principal.setDomainName(domain);

            }
            log.info("Username changed by LoginByDatasourceInterceptor {} -> {}", principal.getUsername(), userName);
            principal.setUsername(userName);
        }
    }

}
