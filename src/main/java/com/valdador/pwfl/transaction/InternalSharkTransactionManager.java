package com.valdador.pwfl.transaction;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * The engine transaction manager as Spring drives it: begin, commit and roll back.
 */
public interface InternalSharkTransactionManager extends SharkTransactionManager, PlatformTransactionManager {
}
