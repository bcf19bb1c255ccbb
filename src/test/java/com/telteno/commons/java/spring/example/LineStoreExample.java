/*
 * Runs a small remote line store end to end. A Spring context starts an embedded Jetty server on a
 * free local port through LineServer's lifecycle hooks, and the server hands every request to an
 * HTTP invoker exporter wrapping JdbcLineStore. main builds a client proxy for the same interface,
 * streams a file's lines to the server, where they are inserted into H2 in batches, then streams
 * them back to standard output. Closing the context in main stops the server.
 */
package com.telteno.commons.java.spring.example;

import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;
import com.telteno.commons.java.spring.jdbc.JdbcBatchUpdater;
import com.telteno.commons.java.spring.jdbc.TransactionSplittingJdbcBatchUpdater;
import com.telteno.commons.java.spring.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import com.telteno.commons.java.spring.remoting.httpinvoker.StreamHttpInvokerProxyFactoryBean;
import com.telteno.commons.java.spring.remoting.httpinvoker.StreamHttpInvokerServiceExporter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Streams a text file to a server that stores its lines in an in-memory H2 table, then streams them back.
 * Run from the README: mvn -q test-compile exec:java -Dexec.args=FILE
 */
@SuppressWarnings("deprecation")
public class LineStoreExample {

    /**
     * One method takes an InputStream and the other an OutputStream, so each call exercises one
     * direction of stream passing through the proxy.
     */
    public interface LineStore {
        int store(InputStream lines) throws IOException;
        void fetch(OutputStream lines) throws IOException;
    }

    static class JdbcLineStore implements LineStore {
        /**
         * DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after each connection
         * closes. Without it, the table created below would vanish as soon as the creating
         * connection closed.
         */
        private final DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:lines;DB_CLOSE_DELAY=-1");
        private final SimpleJdbcTemplate jdbc = new SimpleJdbcTemplate(dataSource);

        JdbcLineStore() {
            // The statement fails if the table already exists, so only one JdbcLineStore can be
            // created per JVM.
            jdbc.update("CREATE TABLE line (number INT PRIMARY KEY, text VARCHAR)");
        }

        @Override
        public int store(InputStream lines) throws IOException {
            // Rows are written in batches of at most 100, each batch in its own transaction. For
            // example, 250 lines send two batches of 100 during addArgs, and the last 50 are sent
            // by batchUpdate.
            JdbcBatchUpdater updater = new TransactionSplittingJdbcBatchUpdater(jdbc,
                    new TransactionTemplate(new DataSourceTransactionManager(dataSource)),
                    "INSERT INTO line (number, text) VALUES (?, ?)", 100);
            BufferedReader reader = new BufferedReader(new InputStreamReader(lines, "UTF-8"));
            int count = 0;
            // The running count serves as the 1-based primary key, so the stored order matches the
            // file order. readLine strips the line terminators.
            for (String line; (line = reader.readLine()) != null;) {
                updater.addArgs(++count, line);
            }
            // Sends the final partial batch; without this call, any lines after the last full
            // batch of 100 would never be written.
            updater.batchUpdate();
            return count;
        }

        @Override
        public void fetch(OutputStream lines) throws IOException {
            Writer writer = new OutputStreamWriter(lines, "UTF-8");
            // Ordering by the line number restores the file order, because a query without ORDER
            // BY has no guaranteed row order.
            for (String line : jdbc.query("SELECT text FROM line ORDER BY number", new SingleColumnRowMapper<String>())) {
                // Every line ends in "\n" whatever terminator the input used.
                writer.write(line + "\n");
            }
            // The writer buffers characters, so it must be flushed. It is not closed, which leaves
            // the caller's stream, such as System.out, open.
            writer.flush();
        }
    }

    /**
     * As an AbstractSmartLifecycle, the server is started when the context is refreshed and
     * stopped when it is closed.
     */
    public static class LineServer extends AbstractSmartLifecycle {
        /**
         * Port 0 lets the operating system choose a free port; getUrl reads the actual port back.
         */
        private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));

        @Override
        protected void doStart() {
            // The exporter and a new JdbcLineStore are built on each start, so the table-creating
            // constructor runs then too.
            final StreamHttpInvokerServiceExporter exporter = new StreamHttpInvokerServiceExporter();
            exporter.setService(new JdbcLineStore());
            exporter.setServiceInterface(LineStore.class);
            exporter.afterPropertiesSet();
            ServletContextHandler context = new ServletContextHandler();
            // The servlet forwards requests of any HTTP method to the exporter, so a HEAD request
            // reaches it as well as POST.
            context.addServlet(new ServletHolder(new HttpServlet() {
                @Override
                protected void service(HttpServletRequest request, HttpServletResponse response)
                        throws ServletException, IOException {
                    exporter.handleRequest(request, response);
                }
            }), "/lines");
            server.setHandler(context);
            try {
                server.start();
            } catch (Exception e) {
                // The start hook declares no checked exceptions, so Jetty's failure is wrapped in
                // an unchecked one.
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void doStop() {
            try {
                server.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        String getUrl() {
            // Only meaningful after the server has started, since the port is chosen when the
            // connector opens. The single connector is the one created from the socket address in
            // the constructor.
            return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/lines";
        }
    }

    public static void main(String[] args) throws IOException {
        // Exactly one argument, the path of the file to send, is required.
        if (args.length != 1) {
            System.out.println("usage: mvn -q test-compile exec:java -Dexec.args=FILE");
            return;
        }
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBeanDefinition("server", new RootBeanDefinition(LineServer.class));
        // Refresh starts LineServer, so the URL read just below already has a real port.
        context.refresh();
        try {
            StreamHttpInvokerProxyFactoryBean client = new StreamHttpInvokerProxyFactoryBean();
            client.setServiceUrl(context.getBean(LineServer.class).getUrl());
            client.setServiceInterface(LineStore.class);
            client.setHttpInvokerRequestExecutor(new HttpComponentsHttpInvokerRequestExecutor(new DefaultHttpClient()));
            client.afterPropertiesSet();
            // The proxy turns each LineStore call into HTTP requests to the exporter.
            LineStore store = (LineStore) client.getObject();

            InputStream file = new FileInputStream(args[0]);
            try {
                // The file stream is closed here in finally, by the caller, after the remote store
                // call returns.
                System.out.println(store.store(file) + " lines stored");
            } finally {
                file.close();
            }
            // The server's output for the OutputStream argument is written into System.out.
            store.fetch(System.out);
        } finally {
            // Closing the context stops Jetty even when the upload or download throws.
            context.close();
        }
    }

}
