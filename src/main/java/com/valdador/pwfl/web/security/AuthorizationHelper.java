/*
 * Gates controller work on the current user's rights. Each ensure method checks UserContext and
 * one right, runs the supplied Callable only when access is granted and wraps its result in a 200
 * response; otherwise it returns an empty 403. The checks go through CheckProcessAccess and
 * Authorization, and modify checks also use FileService to find a file's document class.
 * @SneakyThrows lets checked exceptions from the callables and the right checks propagate
 * undeclared.
 */
package com.valdador.pwfl.web.security;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.workflow.CheckProcessAccess;

import java.util.concurrent.Callable;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class AuthorizationHelper {

    @Autowired
    private CheckProcessAccess checkProcessAccess;

    @Autowired
    private FileService fileService;


    /**
     * isActive is tested first, so current() is called only when a context exists. The callable
     * runs only after the process-history check passes.
     */
    @SneakyThrows
    public <T> ResponseEntity<T> ensureProcessAccess(final String processId, final String rightKey,
                                                     final Callable<T> callableIfHasAccess) {
        if (!UserContext.isActive() ||
            !checkProcessAccess.canUserViewProcessHistory(UserContext.current().getUser()
                                                                     .getUserName(), processId, rightKey)) {
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        }

        return new ResponseEntity<>(callableIfHasAccess.call(), HttpStatus.OK);
    }

    /**
     * Builds the right key by appending the definition id to the view prefix. Only a checkRight
     * result of 0 counts as access. This method calls UserContext.current() directly.
     */
    @SneakyThrows
    public Boolean hasSearchProcessAccess(String processDefId) {
        final int rights =
                Authorization
                        .checkRight("system.workflow.processes.view." + processDefId, UserContext.current().getUser()
                                .getUserName(), false, false);
        return rights == 0;
    }

    /**
     * Any nonzero result for "system.admin" counts as missing rights. In that case the callback
     * runs before NotFullRightsException is thrown.
     */
    @SneakyThrows
    public void assertFullAdministrationRights(final Runnable callbackIfHasNoRights) {
        String name = UserContext.current().getUser().getUserName();

        int right = Authorization.checkRight("system.admin", name, false, false);

        if (right != 0) {
            callbackIfHasNoRights.run();
            throw new NotFullRightsException();
        }
    }


    @SneakyThrows
    public <T> ResponseEntity<T> ensureFileAccess(final Long fileId, final Callable<T> callableIfHasAccess) {
        if (! UserContext.isActive() || !Authorization.hasRightsToReadFile(UserContext.current().getUser().getUserName(), fileId)) {
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        }

        return new ResponseEntity<>(callableIfHasAccess.call(), HttpStatus.OK);
    }

    /**
     * The file is loaded with its "documentClass" relation, and modify rights are checked against
     * that class id, not the file id. No active context also yields 403.
     */
    @SneakyThrows
    public <T> ResponseEntity<T> ensureFileModifyAccess(final Long fileId, final Callable<T> callableIfHasAccess) {
        if (UserContext.isActive()) {
            WfFile file = fileService.getFile(fileId, "documentClass");
            if (Authorization.hasRightsToModifyFile(UserContext.current().getUser().getUserName(), file.getDocumentClass().getId())) {
                return new ResponseEntity<>(callableIfHasAccess.call(), HttpStatus.OK);
            }
        }
        return new ResponseEntity<>(HttpStatus.FORBIDDEN);
    }

    /**
     * Both 0 and 1 from checkRight are accepted here, while the other checks accept only 0; any
     * other value gives 403.
     */
    @SneakyThrows
    public <T> ResponseEntity<T> ensureSearchAccess(final Callable<T> callableIfHasAccess) {
        final String currentUsername = UserContext.current().getUser().getUserName();
        final int rights = Authorization.checkRight("system.workflow.processes.view", currentUsername, false, false);
        if (rights !=1 && rights!=0) {
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        }
        return new ResponseEntity<>(callableIfHasAccess.call(), HttpStatus.OK);
    }
}
