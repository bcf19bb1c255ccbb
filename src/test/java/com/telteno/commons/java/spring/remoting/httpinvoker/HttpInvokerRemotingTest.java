/*
 * Runs the stream-capable HTTP invoker end to end against an embedded Jetty server. The server
 * exposes one exporter at an open path and at a path that requires Basic authentication. Each test
 * builds a client proxy through StreamHttpInvokerProxyFactoryBean and
 * HttpComponentsHttpInvokerRequestExecutor, then checks how arguments, results, exceptions,
 * InputStream uploads, OutputStream downloads, 401 challenges and disposal behave. The server is
 * started once for the whole class, and the static list of served HTTP methods is shared by all
 * tests.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telteno.common.io.Fillable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.util.StreamUtils;

@SuppressWarnings("deprecation")
public class HttpInvokerRemotingTest {

    /**
     * Covers the three argument shapes the transport handles: plain values, an InputStream
     * argument and an OutputStream argument.
     */
    public interface Service {
        String echo(String text);
        String upload(String name, InputStream in) throws IOException;
        int download(OutputStream out, boolean failAfterWriting) throws IOException;
    }

    static class ServiceImpl implements Service {
        @Override
        public String echo(String text) {
            // A null argument makes the server throw, so a test can check that the exception
            // reaches the client with its type and message.
            if (text == null) {
                throw new IllegalStateException("no text");
            }
            return "echo " + text;
        }

        @Override
        public String upload(String name, InputStream in) throws IOException {
            return name + ":" + new String(StreamUtils.copyToByteArray(in));
        }

        @Override
        public int download(OutputStream out, boolean failAfterWriting) throws IOException {
            // Writes 5 bytes before it may throw, so a test can check that output written before a
            // failure still reaches the caller.
            out.write("bytes".getBytes());
            if (failAfterWriting) {
                throw new IllegalStateException("failed after writing");
            }
            return 5;
        }
    }

    /**
     * The download test shows that for an OutputStream argument implementing Fillable, the client
     * calls fillFrom with the response data instead of copying into it; the flag records that
     * call.
     */
    static class FillableBuffer extends ByteArrayOutputStream implements Fillable {
        boolean filled;

        @Override
        public void fillFrom(InputStream in) throws IOException {
            filled = true;
            StreamUtils.copy(in, this);
        }
    }

    /**
     * Records the method and path of each request passing through the executor's observer hook,
     * then runs it unchanged on the given client.
     */
    static class RecordingObserver implements HttpInvocationObserver {
        final List<String> requests = new ArrayList<String>();

        @Override
        public <T> T executeRequest(HttpClient httpClient, HttpUriRequest httpRequest, ResponseHandler<T> responseHandler)
                throws IOException, ClientProtocolException {
            requests.add(httpRequest.getMethod() + " " + httpRequest.getURI().getPath());
            return httpClient.execute(httpRequest, responseHandler);
        }
    }

    /**
     * Static and shared by every test, so a test that inspects it clears it first.
     */
    private static final List<String> methodsServed = new ArrayList<String>();
    private static Server server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        final StreamHttpInvokerServiceExporter exporter = new StreamHttpInvokerServiceExporter();
        exporter.setService(new ServiceImpl());
        exporter.setServiceInterface(Service.class);
        exporter.afterPropertiesSet();

        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // The SECURITY option makes the context create a ConstraintSecurityHandler, which is cast
        // and configured below.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
        ServletHolder servlet = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                methodsServed.add(request.getMethod());
                exporter.handleRequest(request, response);
            }
        });
        // The same servlet serves both paths, so the secured proxy reaches the same exporter once
        // authenticated.
        context.addServlet(servlet, "/service");
        context.addServlet(servlet, "/secure/service");

        UserStore users = new UserStore();
        users.addUser("user", Credential.getCredential("secret"), new String[] {"user"});
        HashLoginService loginService = new HashLoginService("test");
        loginService.setUserStore(users);
        // Requires Basic authentication and the role "user", which the one stored user holds.
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setConstraint(constraint);
        // Only paths under /secure are protected; /service stays open.
        mapping.setPathSpec("/secure/*");
        ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
        security.setConstraintMappings(Collections.singletonList(mapping));
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(loginService);

        server.setHandler(context);
        server.start();
        // The URL has no path; each proxy appends its own.
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Builds a new proxy on each call; afterPropertiesSet must run before getObject.
     */
    private static Service proxy(String path, HttpComponentsHttpInvokerRequestExecutor executor) {
        StreamHttpInvokerProxyFactoryBean factory = new StreamHttpInvokerProxyFactoryBean();
        factory.setServiceUrl(url + path);
        factory.setServiceInterface(Service.class);
        factory.setHttpInvokerRequestExecutor(executor);
        factory.afterPropertiesSet();
        return (Service) factory.getObject();
    }

    private static Service proxy(String path) {
        return proxy(path, new HttpComponentsHttpInvokerRequestExecutor(new DefaultHttpClient()));
    }

    /**
     * Uses the client's own credentials provider as the store and a NewCredentialsProvider that
     * always answers with the given credentials, which may be null.
     */
    private static Service securedProxy(DefaultHttpClient httpClient, final UsernamePasswordCredentials answer) {
        return proxy("/secure/service", new HttpComponentsHttpInvokerRequestExecutor(
                httpClient, httpClient.getCredentialsProvider(), new NewCredentialsProvider() {
                    @Override
                    public UsernamePasswordCredentials getUserCredentials() {
                        return answer;
                    }
                }, new RecordingObserver()));
    }

    /**
     * Returns the cause wrapped in a RemoteAccessException. Any other exception, including the
     * AssertionError thrown when echo succeeds, passes through to the test.
     */
    private static Throwable causeOfFailedEcho(Service service) {
        try {
            service.echo("x");
            throw new AssertionError("no exception");
        } catch (RemoteAccessException e) {
            return e.getCause();
        }
    }

    @Test
    public void remoteCallCarriesArgumentsResultAndExceptionThroughTheObserver() {
        RecordingObserver observer = new RecordingObserver();
        // Null for both credentials providers plus an observer: exactly one POST goes through the
        // observer. The server's IllegalStateException is rethrown on the client as itself, not
        // wrapped.
        Service service = proxy("/service", new HttpComponentsHttpInvokerRequestExecutor(
                new DefaultHttpClient(), null, null, observer));
        assertEquals("echo x", service.echo("x"));
        assertEquals(Collections.singletonList("POST /service"), observer.requests);
        try {
            service.echo(null);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("no text", e.getMessage());
        }
    }

    @Test
    public void statusOf300OrMoreBecomesHttpResponseException() {
        // No servlet is mapped at /missing, and the test expects the 405 that Jetty returns there.
        // The executor turns such a status into an HttpResponseException inside a
        // RemoteAccessException.
        Service service = proxy("/missing");
        HttpResponseException cause = (HttpResponseException) causeOfFailedEcho(service);
        assertEquals(405, cause.getStatusCode());
    }

    @Test
    public void inputStreamArgumentIsStreamedToTheServerAfterAHeadRequest() throws IOException {
        // Cleared because the list is static and other tests also add to it.
        methodsServed.clear();
        assertEquals("name:hello", proxy("/service").upload("name", new ByteArrayInputStream("hello".getBytes())));
        // An InputStream argument causes a HEAD request before the POST that carries the call.
        assertEquals(Arrays.asList("HEAD", "POST"), methodsServed);
    }

    @Test
    public void outputStreamArgumentIsFilledFromTheServer() throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // A plain stream gets the server's bytes copied in; a Fillable gets fillFrom called with
        // them.
        assertEquals(5, proxy("/service").download(plain, false));
        assertEquals("bytes", plain.toString());

        FillableBuffer fillable = new FillableBuffer();
        assertEquals(5, proxy("/service").download(fillable, false));
        assertTrue(fillable.filled);
        assertEquals("bytes", fillable.toString());
    }

    @Test
    public void exceptionAfterWritingReachesTheCallerWithTheBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            proxy("/service").download(out, true);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("failed after writing", e.getMessage());
        }
        // The bytes written before the server threw are still delivered, and the server's
        // exception is rethrown to the caller.
        assertEquals("bytes", out.toString());
    }

    @Test
    public void credentialsAreAskedForOn401AndStored() throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Expect-continue is turned on here, and the upload must still succeed through the 401
        // challenge.
        HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), true);
        Service service = securedProxy(httpClient, new UsernamePasswordCredentials("user", "secret"));
        assertEquals("name:hello", service.upload("name", new ByteArrayInputStream("hello".getBytes())));
        // The credentials answered on the 401 are stored in the client's provider under the
        // server's host and port.
        assertEquals("user", httpClient.getCredentialsProvider()
                .getCredentials(new AuthScope("127.0.0.1", server.getURI().getPort())).getUserPrincipal().getName());
        // The next call succeeds using the stored credentials without asking again.
        assertEquals("echo x", service.echo("x"));
    }

    @Test
    public void uploadSentBeforeA401IsNotSentAgainWithoutItsStream() throws IOException {
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        // Adds a Basic header from whatever credentials the client already holds; the provider
        // starts empty, so early requests go without one.
        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) {
                Credentials credentials = httpClient.getCredentialsProvider().getCredentials(AuthScope.ANY);
                if (credentials != null) {
                    request.addHeader(BasicScheme.authenticate(credentials, "US-ASCII", false));
                }
            }
        });
        Service service = securedProxy(httpClient, new UsernamePasswordCredentials("user", "secret"));
        try {
            // fail is reached only if upload returns; its result becomes the failure message.
            fail(service.upload("name", new ByteArrayInputStream("hello".getBytes())));
        } catch (RemoteAccessException e) {
            // The upload must end with a 401 HttpAuthenticationException rather than being sent a
            // second time without its stream.
            assertEquals(401, ((HttpAuthenticationException) e.getCause()).getStatusCode());
        }
    }

    @Test
    public void withoutCredentials401BecomesHttpAuthenticationException() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        Service noProvider = proxy("/secure/service");
        Service nullAnswer = securedProxy(httpClient, null);
        // There are two ways to have no credentials, no provider at all and a provider that
        // answers null, and both must give a 401 HttpAuthenticationException.
        for (Service service : new Service[] {noProvider, nullAnswer}) {
            assertEquals(401, ((HttpAuthenticationException) causeOfFailedEcho(service)).getStatusCode());
        }
    }

    @Test
    public void disposeShutsTheConnectionManagerDown() {
        HttpComponentsHttpInvokerRequestExecutor executor = new HttpComponentsHttpInvokerRequestExecutor(new DefaultHttpClient());
        Service service = proxy("/service", executor);
        assertEquals("echo x", service.echo("x"));
        executor.dispose();
        // After dispose, the executor's connection manager is shut down, so the next call fails
        // with an IllegalStateException as the cause.
        assertTrue(causeOfFailedEcho(service) instanceof IllegalStateException);
    }

}
