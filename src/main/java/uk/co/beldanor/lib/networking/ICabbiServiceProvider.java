package uk.co.beldanor.lib.networking;

import android.support.annotation.NonNull;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmList;
import io.realm.RealmObject;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.account_models.RealmString;

/**
 * Service provider built for iCabbi rest api.
 */
public final class ICabbiServiceProvider {

	/**
	 * Shared Gson that writes nulls explicitly and skips fields declared on RealmObject itself,
	 * while subclass fields stay. RealmList<RealmString> is mapped by its own adapter.
	 */
	private static final Gson sGson
			= new GsonBuilder()
			.serializeNulls()
			.setExclusionStrategies(new ExclusionStrategy() {
				@SuppressWarnings("BooleanMethodIsAlwaysInverted")
				@Override
				public boolean shouldSkipField(final FieldAttributes f) {
					return f.getDeclaringClass().equals(RealmObject.class);
				}

				@Override
				public boolean shouldSkipClass(final Class<?> clazz) {
					// No whole class is excluded.
					return false;
				}
			})
			.registerTypeAdapterFactory(new RequiredKeyAdapterFactory())
			.registerTypeAdapter(new TypeToken<RealmList<RealmString>>() {}.getType(), RealmStringListTypeAdapter.INSTANCE)
			.create();


	private ICabbiServiceProvider() {
		throw new AssertionError("prevent initialization of utility class");
	}


	/**
	 * Creates a service implementation that sends all requests to the iCabbi service endpoint.
	 *
	 * @param serviceClass Interface for a Retrofit proxy implementation and service requests.
	 * @param <S>          Root interface for Retrofit proxy.
	 * @return iCabbi api service prepared for initialization and usage.
	 */
	public static <S> S createService(@NonNull final Class<S> serviceClass) {
		// Each call builds a new Retrofit and OkHttpClient, so services do not share a connection
		// pool. The base URL is the server address setting, which ends in '/' so relative paths keep
		// its path (e.g. "texitxt/").
		Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
				.baseUrl(AmberApp.getSettings().getServerUrl())
				.client(ICabbiServiceProvider.getNewHttpClient())
				.addConverterFactory(GsonConverterFactory.create(sGson))
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
		return retrofitBuilder.build().create(serviceClass);

	}
	
	
	private static OkHttpClient getNewHttpClient() {
		// As a network interceptor it runs for every network request, including redirects and
		// retries, and sees the real connection.
		return new OkHttpClient.Builder()
				.retryOnConnectionFailure(true)
				.addNetworkInterceptor(new ResponseInterceptor())
				.build();
	}
	
	
}
