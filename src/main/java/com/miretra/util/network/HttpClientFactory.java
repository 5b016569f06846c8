package com.miretra.util.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the Apache HTTP clients of the app; each request's host goes through NetworkUtils.serverUrl.
 * HTTPS uses the platform's TLS sockets and host name check: Android's own older copies of some
 * org.apache.http.conn.ssl classes stop the library's SSLConnectionSocketFactory from loading.
 */
public class HttpClientFactory {

	public static HttpClient getClient() {
		return HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new TlsSocketFactory())
						.build()))
				.setRoutePlanner(new DefaultRoutePlanner(null) {
					@Override
					public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {
						String target = host.toURI();
						String server = NetworkUtils.serverUrl(target);
						return super.determineRoute(server.equals(target) ? host : HttpHost.create(server), request, context);
					}
				}).build();
	}

	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket plain = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				plain.bind(localAddress);
			}
			plain.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			ssl.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Certificate does not match " + target);
			}
			return ssl;
		}
	}
}
