/*
 * Flushes the queued rows automatically whenever their count reaches a maximum. Callers still need
 * a final batchUpdate for any leftover rows.
 */
package com.telteno.commons.java.spring.jdbc;

import com.telteno.common.lang.AssertUtils;

import org.springframework.jdbc.core.simple.SimpleJdbcOperations;

public class SplittingJdbcBatchUpdater extends SimpleJdbcBatchUpdater {
    
    private final int maximumBatchSize;

    public SplittingJdbcBatchUpdater(SimpleJdbcOperations jdbcOperations, String sql, int maximumBatchSize) {
        super(jdbcOperations, sql, maximumBatchSize);
        AssertUtils.checkParam(maximumBatchSize > 0);
        
        this.maximumBatchSize = maximumBatchSize;
    }

    @Override
    public void addArgs(Object... args) {
        super.addArgs(args);
        
        // With a maximum of 3, the third addArgs sends rows 1 to 3 and the sixth sends rows 4 to
        // 6.
        if (this.args.size() >= maximumBatchSize) {
            batchUpdate();
        }
    }
    
}
