// Stand-in for android.net.http.AndroidHttpClient, which SDK 35 no longer has and no registry serves
// in a usable form: it hands its work on to Apache httpclient 4.5.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {
        super(new PoolingClientConnectionManager());
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
