package com.valdador.pwfl.indexer.workflow.user.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A user as indexed with a process or an activity: the id, searched as a keyword, and the login.
 */
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserModel {

    private String userId;
    private String userName;
}
