/*
 * Tests three JDBC batch updaters against a named in-memory H2 table. SimpleJdbcBatchUpdater
 * queues argument rows until batchUpdate, SplittingJdbcBatchUpdater also writes by itself when the
 * queue reaches a maximum size, and TransactionSplittingJdbcBatchUpdater gives each written batch
 * its own transaction. Each test starts with an empty table.
 */
package com.telteno.commons.java.spring.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcOperations;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

@SuppressWarnings("deprecation")
public class JdbcBatchUpdaterTest {
    
    private static final String INSERT = "INSERT INTO item (id, name) VALUES (?, ?)";
    
    private DriverManagerDataSource dataSource;
    private SimpleJdbcTemplate jdbc;

    /**
     * The database outlives connections and earlier tests because of DB_CLOSE_DELAY=-1, so the
     * table is dropped before it is created again.
     */
    @Before
    public void createTable() {
        dataSource = new DriverManagerDataSource("jdbc:h2:mem:batch;DB_CLOSE_DELAY=-1");
        jdbc = new SimpleJdbcTemplate(dataSource);
        jdbc.update("DROP TABLE IF EXISTS item");
        jdbc.update("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20))");
    }
    
    private int rows() {
        return jdbc.queryForInt("SELECT COUNT(*) FROM item");
    }

    /**
     * addArgs only queues rows, and batchUpdate writes them and clears the queue, so a second call
     * adds nothing.
     */
    @Test
    public void batchUpdateWritesTheRowsOnceAndForgetsThem() {
        SimpleJdbcBatchUpdater updater = new SimpleJdbcBatchUpdater(jdbc, INSERT);
        updater.addArgs(1, "a");
        updater.addArgs(2, "b");
        assertEquals(0, rows());
        
        updater.batchUpdate();
        assertEquals(2, rows());
        updater.batchUpdate();
        assertEquals(2, rows());
    }

    @Test
    public void emptyBatchMakesNoCallAndNullsAreRefused() {
        // A proxy that throws on any method, which proves that batchUpdate with no queued rows
        // makes no call on the operations.
        SimpleJdbcOperations noCalls = (SimpleJdbcOperations) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SimpleJdbcOperations.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        throw new AssertionError("unexpected call " + method.getName());
                    }
                });
        new SimpleJdbcBatchUpdater(noCalls, INSERT).batchUpdate();
        
        // A null operations object or null SQL is refused with IllegalArgumentException in the
        // constructor.
        assertRefused(null, INSERT);
        assertRefused(jdbc, null);
    }

    private static void assertRefused(SimpleJdbcOperations jdbcOperations, String sql) {
        try {
            new SimpleJdbcBatchUpdater(jdbcOperations, sql);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void splittingUpdaterWritesByItselfAtTheMaximumSize() {
        // With a maximum of 2, the second addArgs sends rows 1 and 2, and row 3 waits in the queue
        // until batchUpdate.
        SplittingJdbcBatchUpdater updater = new SplittingJdbcBatchUpdater(jdbc, INSERT, 2);
        updater.addArgs(1, "a");
        assertEquals(0, rows());
        updater.addArgs(2, "b");
        assertEquals(2, rows());
        updater.addArgs(3, "c");
        assertEquals(2, rows());
        
        updater.batchUpdate();
        assertEquals(3, rows());
    }

    @Test(expected = IllegalArgumentException.class)
    public void splittingUpdaterRefusesMaximumSizeBelowOne() {
        // A maximum size of 0 is refused; the smallest allowed size is 1.
        new SplittingJdbcBatchUpdater(jdbc, INSERT, 0);
    }

    @Test
    public void failingBatchIsRolledBackWholeAndEarlierBatchesStay() {
        TransactionTemplate transactions = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        // Batch size 2 traced: the second addArgs commits ids 1 and 2. Id 3 is queued, and adding
        // a duplicate id 1 fills the batch, whose insert breaks the primary key. That batch's
        // transaction is rolled back, taking id 3 with it, and the DataAccessException surfaces
        // from addArgs.
        TransactionSplittingJdbcBatchUpdater updater = new TransactionSplittingJdbcBatchUpdater(jdbc, transactions, INSERT, 2);
        updater.addArgs(1, "a");
        updater.addArgs(2, "b");
        updater.addArgs(3, "c");
        try {
            updater.addArgs(1, "duplicate");
            fail();
        } catch (DataAccessException expected) {
        }
        assertEquals(2, rows());
        // Shows that the row accepted alongside the failing duplicate is gone too, not just the
        // duplicate.
        assertEquals(0, jdbc.queryForInt("SELECT COUNT(*) FROM item WHERE id = 3"));
    }

}
