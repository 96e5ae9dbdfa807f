/*
 * Clears Hibernate lazy references from an object by reflection so it can be used without a
 * session. An uninitialized proxy or lazy collection becomes null, and an initialized proxy is
 * replaced by its implementation. Persistent collections holding proxies are walked recursively,
 * with cDeep counting the current depth against maxDeep; because that counter is stored on the
 * instance, nested calls on the same instance share it.
 */
package com.valdador.pwfl.util;

import java.lang.reflect.Field;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

public class EntityUtils {

    private static Logger log = Logger.getLogger(EntityUtils.class);

    /**
     * Recursion limit; the default of 1 allows one level of descent into collection elements.
     */
    private int maxDeep = 1;

    private int cDeep = 0;

    public int getMaxDeep() {
        return maxDeep;
    }

    public void setMaxDeep(int maxDeep) {
        this.maxDeep = maxDeep;
    }

    /**
     * Changes the fields of obj in place and returns the same object. Only fields declared on its
     * own class are visited, not inherited ones.
     */
    public Object unproxy(Object obj) throws IllegalAccessException {
        log.info("Klasa obiektu: " + obj.getClass());
        Field[] declaredFields = obj.getClass().getDeclaredFields();

        for (Field field : declaredFields) {
            Class<?> fieldClass = field.getType();
            String fieldName = field.getName();
            log.info("Klasa pola: " + fieldClass);
            log.info("Nazwa pola: " + fieldName);

            try {
                // Needed to read and write private fields.
                field.setAccessible(true);
                Object entity = field.get(obj);

                if (entity instanceof HibernateProxy) {
                    log.info("Pole " + fieldName + " to HibernateProxy");

                    LazyInitializer li = ((HibernateProxy) entity).
                            getHibernateLazyInitializer();

                    if (li.isUninitialized()) {
                        log.info("Pole " + fieldName + " nie jest zainicjalizowane, ustawiam null");
                        entity = null;
                    } else {
                        log.info("Pole " + fieldName + " jest zainicjalizowane, pobieram implementacje");
                        entity = li.getImplementation();
                    }
                    field.set(obj, entity);
                } else if (!Hibernate.isInitialized(entity)) {
                    log.info("Pole " + fieldName + " nie jest zainicjalizowane, ustawiam null");
                    entity = null;
                    field.set(obj, entity);
                } else if (entity instanceof PersistentCollection) {
                    log.info("Pole " + fieldName + " jest PresistentCollection");
                    Collection pc = (Collection) entity;

                    for (Object o : pc) {
                        // Recurses into a proxy element only while below maxDeep; the increment
                        // and decrement around the call restore the depth for the next element.
                        if (o instanceof HibernateProxy && cDeep < maxDeep) {
                            cDeep++;
                            unproxy(o);
                            cDeep--;
                        } else {
                            // An element that is not a proxy, or a proxy past the depth limit,
                            // clears the whole collection field and ends the loop.
                            field.set(obj, null);
                            break;
                        }
                    }

                }

            } catch (IllegalAccessException e) {
                log.error(e, e);
                // Rethrown after logging, so processing stops at the first field that cannot be
                // accessed.
                throw e;
            }
        }
        return obj;
    }
}
