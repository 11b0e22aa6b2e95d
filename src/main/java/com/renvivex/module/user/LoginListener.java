package com.renvivex.module.user;

import com.renvivex.module.user.entity.User;

/**
 * Hooks around login, register and logout. beforeLogin returning false aborts the operation.
 */
public interface LoginListener {
    boolean beforeLogin();

    void afterLogin(User user);

    void loginFinished(User user);
}
