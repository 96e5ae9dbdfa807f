/*
 * Looks up a user's System.Admin right, built with the right tree builder, through Authorization,
 * and maps database errors to ServiceException.
 */
package com.valdador.pwfl.security.rights;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.SQLException;

import org.springframework.stereotype.Service;

/**
 * Checks a user's rights through Authorization, where 0 means the right is held.
 */
@Service
public class RightServiceImpl implements RightService {

    @Override
    public boolean hasFullAdminRights(String userName) {
        try {
            return 0 == Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false);
        } catch (SQLException e) {
            // The SQLException is wrapped, cause kept, in the unchecked ServiceException, so
            // callers need not declare it.
            throw new ServiceException("Błąd podczas pobierania uprawnień", e);
        }
    }
}
