/*
 * Builds an OkHttp client for TLS connections. It checks server certificates against the
 * platform's default trust store and host names with OkHttp's standard verifier. Each call creates
 * a new client with fixed timeouts and its own cookie store held in memory.
 */
package com.jalnono.android.app.jin.talk.net;

import java.net.CookieManager;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

public class HttpClientFactory {

    public static OkHttpClient createTlsClient() {
        try {

            // The platform's trust manager checks the server's certificate chain
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            // The first trust manager is taken as the X509 one. The same instance later goes to
            // OkHttp, so its checks match the socket factory's.
            final X509TrustManager[] trustManager = new X509TrustManager[]{
                    (X509TrustManager) trustManagerFactory.getTrustManagers()[0]
            };

            // Initialize an SSLContext with the trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManager, new SecureRandom());

            // Create the SSL socket factory
            final SSLSocketFactory factory = sslContext.getSocketFactory();


            // Create the OkHttpClient
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // A connection may take up to 10 seconds, and each read or write up to 30.
            builder.connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS);

            builder.sslSocketFactory(factory, trustManager[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Delegates to OkHttp's own verifier, which matches the host name against the
                    // names in the certificate.
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });

            // Each call builds a new CookieManager, so clients from separate calls keep separate
            // cookies.
            CookieManager cookieManager = new CookieManager();
            JavaNetCookieJar javaNetCookieJar = new JavaNetCookieJar( cookieManager );

            OkHttpClient client = builder
                    .cookieJar(javaNetCookieJar)
                    .build();

            return client;

        } catch (Exception ex) {
            // Any setup failure is rethrown unchecked, so callers need no try block.
            throw new RuntimeException(ex);
        }
    }
}
