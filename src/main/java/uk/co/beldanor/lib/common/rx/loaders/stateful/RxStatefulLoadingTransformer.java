/*
 * Maps a stream of Retrofit responses to loading states. Each response goes through flatMap: a
 * successful one yields one FetchingComplete with the body, and any other is passed to the
 * caller's function, whose Observable supplies the states. Any error in the stream becomes a final
 * FetchingError.
 */
package uk.co.beldanor.lib.common.rx.loaders.stateful;

import android.support.annotation.NonNull;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Func1;

import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

/**
 * Turns Retrofit responses into loading states: a successful response becomes FetchingComplete
 * with its body, an unsuccessful one is handed to the given function, and an error becomes
 * FetchingError.
 */
public class RxStatefulLoadingTransformer<T> implements Observable.Transformer<Response<T>, State> {

    private final Func1<Response<T>, Observable<? extends State>> mOnUnsuccessful;

    public RxStatefulLoadingTransformer(@NonNull Func1<Response<T>, Observable<? extends State>> onUnsuccessful) {

        // A null function is rejected here with a NullPointerException, not later when the first
        // unsuccessful response arrives.
        mOnUnsuccessful = Preconditions.checkNotNull(onUnsuccessful, "onUnsuccessful");
    }

    @Override
    public Observable<State> call(Observable<Response<T>> responseObservable) {

        return responseObservable
                .flatMap(new Func1<Response<T>, Observable<? extends State>>() {
                    @Override
                    public Observable<? extends State> call(Response<T> response) {

                        // isSuccessful covers codes 200 to 299, so a 404, for example, goes to the
                        // function.
                        if (response.isSuccessful()) {
                            return Observable.just(new FetchingComplete(response.body()));
                        }
                        return mOnUnsuccessful.call(response);
                    }
                })
                .onErrorReturn(new Func1<Throwable, State>() {
                    @Override
                    public State call(Throwable throwable) {

                        // An error from upstream or thrown by the function is emitted as this one
                        // state, and the stream then completes, so later responses are not turned
                        // into states.
                        return new FetchingError(throwable);
                    }
                });
    }
}
