package stub.cloud;

import com.sun.net.httpserver.HttpsServer;

import org.junit.rules.ExternalResource;

import java.net.BindException;

/**
 * {@code @ClassRule public static StubServerRule server = new StubServerRule();}
 * Starts the cloud API stand-in (CloudApiServer, fresh data) on 127.0.0.1:443 (-Dstub.bind, -Dstub.port; a run with
 * its own hosts file mapping the names to another loopback address can bind there) for one test class and
 * stops it afterwards. -Dstub.external=true: use a server started separately (java .../CloudApiServer.java &) instead.
 * A verification code the server mailed: CloudApiServer.lastCode(email).
 */
public class StubServerRule extends ExternalResource {
    private HttpsServer server;

    @Override protected void before() throws Exception {
        if (Boolean.getBoolean("stub.external")) return;
        int port = Integer.getInteger("stub.port", 443);
        String bind = System.getProperty("stub.bind", "127.0.0.1");
        try {
            server = CloudApiServer.start(bind, port,
                    System.getProperty("stub.keystore", "target/certs/server.p12"), "changeit".toCharArray());
        } catch (BindException e) {
            throw new IllegalStateException(bind + ":" + port + " is taken (" + e.getMessage() + "): stop the other "
                    + "server, or run with -Dextra.argLine=-Dstub.external=true to use it", e);
        }
    }

    @Override protected void after() {
        if (server != null) server.stop(0);
    }
}
