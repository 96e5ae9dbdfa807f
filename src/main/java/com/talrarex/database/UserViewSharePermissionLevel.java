package com.talrarex.database;

/**
 * What a share of a search view lets its receiver do. No caller names a level yet: a share
 * stored without one keeps it null.
 */
public enum UserViewSharePermissionLevel {
}
