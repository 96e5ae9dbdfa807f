package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;

/**
 * Users and groups: creation, membership, activation and reading.
 */
public interface UserService {

    void createUser(User user, String groupName) throws UserAlreadyExistException, GroupNotFoundException;

    /**
     * Creates the user in the groups and on the positions of these ids; the first group is the one
     * the user is created in.
     */
    default void createUser(User user, List<Long> groupIds, List<Long> positionIds) {
        groupIds.forEach(id -> user.getGroups().add(getGroup(id)));
        try {
            createUser(user, getGroup(groupIds.get(0)).getName());
        } catch (UserAlreadyExistException | GroupNotFoundException e) {
            throw new ServiceException(e);
        }
        positionIds.forEach(id -> SpringContext.getBean(StructureService.class).addPositionToUser(user.getUserName(), id));
    }

    void deleteUser(String userName);

    User getUser(String userName, String... joins);

    User getUser(Long id, String... joins);

    void updateUser(User user);

    void removeUserFromGroups(String userId, List<String> groups);

    void addUserToGroup(String userName, String groupName) throws UserNotFoundException, GroupNotFoundException;

    void addUserToGroups(String userName, List<String> groups) throws GroupNotFoundException;

    void activateUser(String userName);

    void deactivateUser(String userName);

    boolean isActive(String userName) throws UserNotFoundException;

    UserGroup getGroup(Long id, String... joins);

    UserGroup getGroup(String name, String... joins);

    void createGroup(UserGroup group) throws GroupAlreadyExistException;

    void updateGroup(UserGroup userGroup) throws GroupNotFoundException;

    void deleteGroup(String groupName) throws GroupNotFoundException;

    void changeUserPassword(String userName, String password) throws UserNotFoundException;
}
