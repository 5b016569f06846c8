package com.miretra.util.network;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientFactoryTest {

    @After
    public void clearSetting() {
        System.clearProperty(NetworkUtils.SERVER_PROPERTY);
    }

    @Test
    public void onlyTheNamedHostsAreRedirected() {
        System.setProperty(NetworkUtils.SERVER_PROPERTY, "http://127.0.0.1:8765/");
        assertEquals("http://127.0.0.1:8765/festival/1/api/v54/stats",
                NetworkUtils.serverUrl("https://api.example/festival/1/api/v54/stats"));
        assertEquals("http://127.0.0.1:8765", NetworkUtils.serverUrl("https://cms.example"));
        assertEquals("https://api.example.com/x", NetworkUtils.serverUrl("https://api.example.com/x"));
        assertEquals("https://other.example/x", NetworkUtils.serverUrl("https://other.example/x"));

        System.clearProperty(NetworkUtils.SERVER_PROPERTY);
        assertEquals("https://api.example/x", NetworkUtils.serverUrl("https://api.example/x"));
    }

    @Test
    public void requestsToANamedHostReachTheSetServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int status = exchange.getRequestURI().toString().equals("/festival/1747/api/v54/user/u/page-data") ? 200 : 404;
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty(NetworkUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
            HttpResponse response = HttpClientFactory.getClient()
                    .execute(new HttpGet("https://api.festival.example/festival/1747/api/v54/user/u/page-data"));
            assertEquals(200, response.getStatusLine().getStatusCode());
        } finally {
            server.stop(0);
        }
    }
}
