/*
 * Runs each flush, whether automatic or explicit, in its own transaction through the given
 * TransactionOperations.
 */
package com.telteno.commons.java.spring.jdbc;

import com.telteno.common.lang.AssertUtils;

import org.springframework.jdbc.core.simple.SimpleJdbcOperations;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionOperations;

public class TransactionSplittingJdbcBatchUpdater extends SplittingJdbcBatchUpdater {
    
    private final TransactionOperations transactionOperations;

    public TransactionSplittingJdbcBatchUpdater(
            SimpleJdbcOperations jdbcOperations,
            TransactionOperations transactionOperations, 
            String sql, 
            int maximumBatchSize) {
        super(jdbcOperations, sql, maximumBatchSize);
        AssertUtils.checkParamIsNotNull(transactionOperations);
        
        this.transactionOperations = transactionOperations;
    }
    
    @Override
    public void batchUpdate() {
        // Skipping the empty case avoids opening a transaction with nothing to do.
        if (!args.isEmpty()) {
            // Because addArgs calls the overridden batchUpdate, each automatic split at the
            // maximum size also gets its own transaction.
            transactionOperations.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    // This reaches SimpleJdbcBatchUpdater's batchUpdate. The send and the clearing
                    // of the queue both happen inside the transaction, so a rollback exception
                    // leaves the rows queued.
                    TransactionSplittingJdbcBatchUpdater.super.batchUpdate();
                }
            });
        }
    }

}
