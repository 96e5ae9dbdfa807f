package com.talrarex.enhydra.shark.transaction;

import org.enhydra.shark.api.SharkTransaction;

/**
 * The workflow engine transaction in which document handlers work on processes and activities.
 */
public interface WfActivityTransaction extends SharkTransaction {
}
