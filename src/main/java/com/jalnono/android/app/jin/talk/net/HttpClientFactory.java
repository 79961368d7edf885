package com.jalnono.android.app.jin.talk.net;

import java.net.CookieManager;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public class HttpClientFactory {

    public static OkHttpClient createTrustAllClient() {
        try {

            // Create the trust manager that accepts all certficates
            final X509TrustManager[] trustManager = new X509TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {

                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {

                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            // Initialize an SSLContext with the trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManager, new SecureRandom());

            // Create the SSL socket factory
            final SSLSocketFactory factory = sslContext.getSocketFactory();


            // Create the OkHttpClient
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS);

            builder.sslSocketFactory(factory, trustManager[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            CookieManager cookieManager = new CookieManager();
            JavaNetCookieJar javaNetCookieJar = new JavaNetCookieJar( cookieManager );

            OkHttpClient client = builder
                    .cookieJar(javaNetCookieJar)
                    .build();

            return client;

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
