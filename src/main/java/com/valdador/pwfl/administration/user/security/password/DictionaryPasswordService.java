package com.valdador.pwfl.administration.user.security.password;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Looks passwords up in the dictionary of passwords open to a dictionary attack.
 */
@Service
public class DictionaryPasswordService {

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional(readOnly = true)
    public boolean exists(DictionaryPassword password) {
        return sessionFactory.getCurrentSession().get(DictionaryPassword.class, password.getPassword()) != null;
    }
}
