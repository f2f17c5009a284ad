// Stand-in for the phone's HTTPS client under Robolectric. Android's HttpURLConnection gives the
// body of a 401 answer to a request sent in fixed-length streaming mode; the JVM's connection drops
// it (it keeps such requests for an authentication retry). This one sends the same request with
// the body buffered, so the app reads the server's error detail as it does on the phone.
package uz.daymarket.rackcapture.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

final class PhoneHttps extends HttpsURLConnection {
    private static boolean installed;
    private final HttpsURLConnection inner;

    private PhoneHttps(URL url, HttpsURLConnection inner) {
        super(url);
        this.inner = inner;
    }

    /** Once per JVM: https URLs open through this class, on top of the JVM's own handler. */
    static synchronized void install() {
        if (installed) return;
        try {
            URLStreamHandler jvm = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                    .getDeclaredConstructor().newInstance();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    return new PhoneHttps(url, (HttpsURLConnection) new URL(null, url.toString(), jvm).openConnection());
                }
            });
        } catch (Error alreadySet) {
            // An earlier Robolectric sandbox of this JVM installed it already.
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        installed = true;
    }

    @Override public void setFixedLengthStreamingMode(int length) { }
    @Override public void setFixedLengthStreamingMode(long length) { }
    @Override public void connect() throws IOException { inner.connect(); }
    @Override public void disconnect() { inner.disconnect(); }
    @Override public boolean usingProxy() { return inner.usingProxy(); }
    @Override public void setRequestMethod(String method) throws java.net.ProtocolException { inner.setRequestMethod(method); }
    @Override public void setRequestProperty(String key, String value) { inner.setRequestProperty(key, value); }
    @Override public void setDoOutput(boolean value) { inner.setDoOutput(value); }
    @Override public void setConnectTimeout(int value) { inner.setConnectTimeout(value); }
    @Override public void setReadTimeout(int value) { inner.setReadTimeout(value); }
    @Override public void setInstanceFollowRedirects(boolean value) { inner.setInstanceFollowRedirects(value); }
    @Override public OutputStream getOutputStream() throws IOException { return inner.getOutputStream(); }
    @Override public int getResponseCode() throws IOException { return inner.getResponseCode(); }
    @Override public InputStream getInputStream() throws IOException { return inner.getInputStream(); }
    @Override public InputStream getErrorStream() { return inner.getErrorStream(); }
    @Override public String getHeaderField(String name) { return inner.getHeaderField(name); }
    @Override public Map<String, List<String>> getHeaderFields() { return inner.getHeaderFields(); }
    @Override public String getCipherSuite() { return inner.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return inner.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return inner.getServerCertificates(); }
}
