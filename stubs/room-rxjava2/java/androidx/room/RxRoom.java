package androidx.room;

import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

/**
 * Stand-in for room-rxjava2's RxRoom (not served at 2.2.5), written from the DAOs' calls: a
 * Flowable that runs its query on subscribe and again whenever Room's InvalidationTracker reports
 * one of its tables, off the main thread; a null result emits nothing. The generated callables
 * open their own transaction, so inTransaction changes nothing here.
 */
public class RxRoom {

    private static final Object NOTHING = new Object();

    public static <T> Flowable<T> createFlowable(RoomDatabase database, boolean inTransaction, String[] tableNames, Callable<T> callable) {
        Flowable<Object> invalidations = Flowable.create(emitter -> {
            InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
                @Override
                public void onInvalidated(Set<String> tables) {
                    emitter.onNext(NOTHING);
                }
            };
            database.getInvalidationTracker().addObserver(observer);
            emitter.setDisposable(Disposables.fromAction(() -> database.getInvalidationTracker().removeObserver(observer)));
            emitter.onNext(NOTHING);
        }, BackpressureStrategy.LATEST);
        // Schedulers.io() here takes the place of room-rxjava2's scheduler over the database's
        // query executor, which is the transaction executor when inTransaction is set.
        return invalidations
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMapMaybe(invalidation -> Maybe.fromCallable(callable));
    }
}
