/*
 * Contract for collecting argument rows and later sending them to the database as one JDBC batch.
 */
package com.telteno.commons.java.spring.jdbc;

public interface JdbcBatchUpdater {

    void addArgs(Object... args);
    
    void batchUpdate();

}
