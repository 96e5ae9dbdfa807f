package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.web.ui.DivanteColor;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Optional;

/**
 * The users' avatars: the picture they give, or one drawn from their initials on their color.
 */
public interface UserAvatarService {

    UserAvatar getUserAvatar(String userName, boolean mini);

    /**
     * The user's picture, else the one drawn from the initials; empty for an unknown user.
     */
    Optional<byte[]> getUserAvatarImage(String userName, boolean miniAvatar);

    Optional<byte[]> saveUserAvatar(String userName, byte[] avatar, Rectangle rect) throws IOException;

    boolean hasAvatar(String userName);

    void deleteAvatar(String userName);

    void createAvatar(String userName);

    DivanteColor getUserBackgroundColor(String userName);
}
