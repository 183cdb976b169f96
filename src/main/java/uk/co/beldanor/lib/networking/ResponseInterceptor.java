/*
 * Logs each request and response on the OkHttp network chain, and turns a 200 reply into a 403
 * when its body is not a JSON object, lacks a "success" key, or has a value other than the string
 * "1", so Retrofit treats the call as unsuccessful. The body is read into memory once, and every
 * response returned carries a fresh body with the same bytes.
 */
package uk.co.beldanor.lib.networking;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/***
 * Interceptor designed for iCabbi server responses. Besides regular actions performs additional
 * action checking server reported success state.
 */
class ResponseInterceptor
		implements Interceptor {


	private static final int HTTP_STATUS_FORBIDDEN = 403;
	private static final int HTTP_STATUS_OK = 200;
	private static final double NANOSECONDS_PER_MILLISECOND = 1e6;
	private static final String UTF_8 = "UTF-8";
	private static final String ICABBI_SUCCESS_KEY = "success";
	private static final String ICABBI_SUCCESS_CODE = "1";


	@Override
	public Response intercept(final Chain chain)
			throws IOException {

		final Request request = chain.request();

		final long t1 = System.nanoTime();
		Timber.d("Sending request %s on %s%n%s",
				request.url(), chain.connection(), request.headers());
		Timber.d("REQUEST BODY BEGIN%n%s%nREQUEST BODY END", ResponseInterceptor.bodyToString(request));

		final Response response = chain.proceed(request);

		final ResponseBody body = response.body();
		// string() consumes and closes the original stream, so each return path below attaches a
		// new ResponseBody built from bodyString; body is kept only for its content type.
		final String bodyString = response.body().string();

		// t2 is taken after the body is read, so the logged time includes the download; dividing
		// by a double keeps fractions, e.g. 12,345,678 ns logs as 12.3ms.
		final long t2 = System.nanoTime();
		Timber.d("Received response for %s in %.1fms%n%sResponse Code: %s", response.request().url(),
				(t2 - t1) / ResponseInterceptor.NANOSECONDS_PER_MILLISECOND, response.headers(), String.valueOf(response.code()));
		Timber.d("RESPONSE BODY BEGIN:%n%s%nRESPONSE BODY END", bodyString);

		if(response.code() == ResponseInterceptor.HTTP_STATUS_OK) {
			try {
				// Look if iCabbi reports that everything ok. If not, then we forbid take response body.
				final JSONObject json = new JSONObject(bodyString);
				// json.get returns the parsed value, so only a JSON string "1" matches; a numeric
				// 1 is an Integer and does not equal the string. A missing key throws
				// JSONException and goes to the catch.
				if(!ResponseInterceptor.ICABBI_SUCCESS_CODE.equals(json.get(ResponseInterceptor.ICABBI_SUCCESS_KEY))) {
					return response.newBuilder()
							.code(ResponseInterceptor.HTTP_STATUS_FORBIDDEN)
							.body(ResponseBody.create(body.contentType(), bodyString.getBytes(ResponseInterceptor.UTF_8)))
							.build();
				}
				return response.newBuilder()
						.body(ResponseBody.create(body.contentType(), bodyString.getBytes(ResponseInterceptor.UTF_8)))
						.build();
			} catch(final JSONException e) {
				Timber.e(e);
				return response.newBuilder()
						.code(ResponseInterceptor.HTTP_STATUS_FORBIDDEN)
						.body(ResponseBody.create(body.contentType(), bodyString.getBytes(ResponseInterceptor.UTF_8)))
						.build();
			}
		}
		return response.newBuilder()
				.body(ResponseBody.create(body.contentType(), bodyString.getBytes(ResponseInterceptor.UTF_8)))
				.build();
	}


	private static String bodyToString(@NonNull final Request request) {
		try {
			final Request copy = request.newBuilder().build();
			final RequestBody requestBody = copy.body();
			if(requestBody == null) return "No Body.";
			final Buffer buffer = new Buffer();
			requestBody.writeTo(buffer);
			return buffer.readUtf8();
		} catch(final IOException e) {
			return "did not work";
		}
	}
}
