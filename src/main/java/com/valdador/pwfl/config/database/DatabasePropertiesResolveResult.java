/*
 * Pairs resolved database properties with the strategy that produced them, so the resolver can log
 * which one succeeded.
 */
package com.valdador.pwfl.config.database;

import com.valdador.pwfl.config.database.strategy.DatabaseConfigStrategy;

import lombok.Value;

@Value
public class DatabasePropertiesResolveResult {
    DatabaseProperties databaseProperties;
    DatabaseConfigStrategy strategy;
}
