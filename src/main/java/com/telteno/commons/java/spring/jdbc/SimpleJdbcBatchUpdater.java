/*
 * Queues argument rows for one fixed SQL statement and sends them all in a single batchUpdate
 * call, then empties the queue.
 */
package com.telteno.commons.java.spring.jdbc;

import com.telteno.common.lang.AssertUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.simple.SimpleJdbcOperations;

public class SimpleJdbcBatchUpdater implements JdbcBatchUpdater {
    
    private final SimpleJdbcOperations jdbcOperations;
    private final String sql;
    /**
     * Protected so subclasses can check the queue size and see whether anything is pending.
     */
    protected final List<Object[]> args;

    public SimpleJdbcBatchUpdater(SimpleJdbcOperations jdbcOperations, String sql) {
        this(jdbcOperations, sql, 100);
    }
    
    public SimpleJdbcBatchUpdater(SimpleJdbcOperations jdbcOperations, String sql, int expectedBatchSize) {
        AssertUtils.checkParamIsNotNull(jdbcOperations);
        AssertUtils.checkParamIsNotNull(sql);
        
        this.jdbcOperations = jdbcOperations;
        this.sql = sql;
        // The expected size is only the list's starting capacity, not a limit; the default is 100.
        args = new ArrayList<Object[]>(expectedBatchSize);
    }

    @Override
    public void addArgs(Object... args) {
        this.args.add(args);
    }

    @Override
    public void batchUpdate() {
        // An empty queue sends nothing, so calling batchUpdate repeatedly is harmless.
        if (!args.isEmpty()) {
            jdbcOperations.batchUpdate(sql, args);
            // Cleared only after the batch call returns; if it throws, the rows stay queued and
            // are sent again on the next call.
            args.clear();
        }
    }

}
