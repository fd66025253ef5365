/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android has dropped and android-all 15
 * does not hold. It hands every request on to Apache HttpClient 4.5.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends CloseableHttpClient {

	private final CloseableHttpClient delegate;

	private AndroidHttpClient(String userAgent) {
		// Only the user agent is set here. Android's newInstance also set 60-second timeouts and
		// turned redirects off, which this builder's defaults do not.
		delegate = HttpClientBuilder.create().setUserAgent(userAgent).build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException {
		return delegate.execute(target, request, context);
	}

	/** Closes the connections; unlike CloseableHttpClient's, it throws no checked exception. */
	@Override
	public void close() {
		try {
			delegate.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public HttpParams getParams() {
		return delegate.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}
}
