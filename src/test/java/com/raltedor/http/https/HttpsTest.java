/*
 * Exercises the library's HTTPS settings against a MockWebServer with generated certificates.
 * serve starts the server with a given handshake setup and points HttpManager at it. pem and bks
 * turn okhttp's HeldCertificate into the PEM stream or BKS keystore bytes that setSslSocketFactory
 * and SslContextFactory read. fetch downloads /secret through DownloadFile and returns the body
 * text or the error. HttpManager's settings are static, so each test sets its socket factory
 * before fetching, and tearDown resets the hostname verifier to null.
 */
package com.raltedor.http.https;

import static com.raltedor.http.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.raltedor.http.HttpManager;
import com.raltedor.http.core.HttpCallback;
import com.raltedor.http.exception.ExceptionHandle;
import com.raltedor.http.https.other.SslContextFactory;
import com.raltedor.http.stream.download.DownloadFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;
import retrofit2.http.GET;

import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class HttpsTest {

    public interface Api {
        @GET("secret")
        Observable<Response<ResponseBody>> secret();
    }

    /**
     * Protects the BKS file and, for key entries, the private key; the same text is passed to the
     * library as "secret".
     */
    private static final char[] PASSWORD = "secret".toCharArray();
    private final MockWebServer server = new MockWebServer();
    /**
     * Names localhost, matching the host in server.url, so only the certificate's trust is in
     * question.
     */
    private final HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();

    @After
    public void tearDown() throws Exception {
        // The verifier setting outlives the test, so it is cleared before the next one.
        HttpManager.Operation.setHostName(null);
        server.shutdown();
    }

    /** Starts the HTTPS server, whose certificate the client may also have to check, and points the library at it. */
    private void serve(HandshakeCertificates.Builder certificates) throws Exception {
        server.useHttps(certificates.build().sslSocketFactory(), false);
        // Only one reply is queued, so each test can complete one request.
        server.enqueue(new MockResponse().setBody("secret body"));
        server.start();
        HttpManager.Operation.setBaseUrl(server.url("/").toString());
    }

    private static InputStream pem(HeldCertificate certificate) {
        return new ByteArrayInputStream(certificate.certificatePem().getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] bks(String alias, Certificate certificate, HeldCertificate key) throws Exception {
        KeyStore store = KeyStore.getInstance("BKS");
        // Loading with null input creates an empty store.
        store.load(null, null);
        // Without a key the store holds a trusted-certificate entry; with one it holds a key entry
        // whose chain is only that certificate, serving as a client identity.
        if (key == null) {
            store.setCertificateEntry(alias, certificate);
        } else {
            store.setKeyEntry(alias, key.keyPair().getPrivate(), PASSWORD, new Certificate[]{certificate});
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, PASSWORD);
        return out.toByteArray();
    }

    /** Downloads /secret through the library; the body's text or the error. */
    private static Object fetch() throws Exception {
        // The one-element array lets the anonymous callback hand back a result, which await polls
        // for.
        Object[] outcome = new Object[1];
        DownloadFile.Builder.download(Api.class).responseService(Api::secret)
                .callback(new HttpCallback<Response<ResponseBody>>() {
                    @Override
                    public void onSuccessful(Response<ResponseBody> response) {
                        try {
                            // string() reads the whole body as text.
                            outcome[0] = response.body().string();
                        } catch (Exception e) {
                            outcome[0] = e;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        outcome[0] = e;
                    }
                }).toSubscribe();
        await(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void givenCertificateIsTrustedAndPlatformTrustRefusesIt() throws Exception {
        // The server presents the localhost certificate, which is self-signed and so chains to no
        // platform root.
        serve(new HandshakeCertificates.Builder().heldCertificate(localhost));

        // The PEM certificate is given as trusted; the two null arguments mean no client keystore
        // and no password.
        HttpManager.Operation.setSslSocketFactory(new InputStream[]{pem(localhost)}, null, null);
        assertEquals("secret body", fetch());

        // With no certificates given, platform trust decides and the handshake fails, so this
        // fetch never uses the queued reply.
        HttpManager.Operation.setSslSocketFactory(null, null, null);
        // The raw error is classified as in ErrorHandlingTest; 1005 is the code the handshake
        // failure is expected to map to.
        ExceptionHandle.ResponeThrowable error = ExceptionHandle.handleException((Throwable) fetch());
        assertEquals(1005, error.code);
        assertTrue(error.message, error.message.startsWith("证书验证失败 >>> "));
    }

    @Test
    public void bksClientKeyIsOfferedToServerThatRequiresIt() throws Exception {
        HeldCertificate client = new HeldCertificate.Builder().commonName("client").build();
        // The server must trust the client's certificate to accept it during the handshake.
        serve(new HandshakeCertificates.Builder().heldCertificate(localhost).addTrustedCertificate(client.certificate()));
        // The server then rejects handshakes that offer no client certificate, so a successful
        // fetch shows the BKS key was sent.
        server.requireClientAuth();

        HttpManager.Operation.setSslSocketFactory(new InputStream[]{pem(localhost)},
                new ByteArrayInputStream(bks("client", client.certificate(), client)), "secret");

        assertEquals("secret body", fetch());
        // The recorded request's handshake holds the certificate the client presented, which must
        // be the one from the BKS store.
        assertEquals(client.certificate(), server.takeRequest().getHandshake().peerCertificates().get(0));
    }

    @Test
    public void unsafeHostnameVerifierAcceptsCertificateForAnotherHost() throws Exception {
        // This certificate names only other.example, not the host the client connects to.
        HeldCertificate other = new HeldCertificate.Builder().addSubjectAlternativeName("other.example").build();
        serve(new HandshakeCertificates.Builder().heldCertificate(other));
        HttpManager.Operation.setSslSocketFactory(new InputStream[]{pem(other)}, null, null);

        // The PEM above makes the certificate trusted, so only the name mismatch is left for this
        // verifier to accept.
        HttpManager.Operation.setHostName(new UnSafeHostnameVerifier());

        assertEquals("secret body", fetch());
    }

    @Test
    public void sslContextFactoryTrustsBksTruststoreInCallersRawResource() throws Exception {
        serve(new HandshakeCertificates.Builder().heldCertificate(localhost));
        // openRawResource is overridden below, so this id does not have to exist in the app's
        // resources.
        int rawId = 0x7f0b0001;
        byte[] truststore = bks("server", localhost.certificate(), null);
        Context app = RuntimeEnvironment.getApplication();
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // Checks that SslContextFactory asks for exactly the id it was given.
                assertEquals(rawId, id);
                return new ByteArrayInputStream(truststore);
            }
        };
        // Only getResources is replaced, so the factory reads the truststore through the caller's
        // resources.
        Context caller = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };

        // A plain HttpsURLConnection is used instead of the library's client, so only the socket
        // factory from SslContextFactory decides trust.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(server.url("/secret").toString()).openConnection();
        connection.setSSLSocketFactory(SslContextFactory.getSSLSocketFactory(caller, rawId, "secret"));

        // A 200 means the handshake trusted the server through the BKS truststore and the queued
        // reply was served.
        assertEquals(200, connection.getResponseCode());
    }
}
