// Stand-in for the unavailable FirebaseUI Firestore paging library: pages a Query into the real PagedListAdapter.
package com.firebase.ui.firestore.paging;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PageKeyedDataSource;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Binds each snapshot through toObject(modelClass) and diffs by document id and snapshot equality;
 * unlike FirebaseUI, it has no retry, refresh or onError, and no parser or diff callback options.
 */
public abstract class FirestorePagingAdapter<T, VH extends RecyclerView.ViewHolder>
        extends PagedListAdapter<DocumentSnapshot, VH> {

    private final Class<T> modelClass;
    private final MutableLiveData<LoadingState> loadingState = new MutableLiveData<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FirestorePagingAdapter(@NonNull FirestorePagingOptions<T> options) {
        super(new DiffUtil.ItemCallback<DocumentSnapshot>() {
            @Override
            public boolean areItemsTheSame(@NonNull DocumentSnapshot a, @NonNull DocumentSnapshot b) {
                return a.getId().equals(b.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull DocumentSnapshot a, @NonNull DocumentSnapshot b) {
                return a.equals(b);
            }
        });
        modelClass = options.modelClass;
        final Query query = options.query;
        new LivePagedListBuilder<>(new DataSource.Factory<DocumentSnapshot, DocumentSnapshot>() {
            @Override
            public DataSource<DocumentSnapshot, DocumentSnapshot> create() {
                return new Source(query);
            }
        }, options.config).build().observe(options.owner, this::submitList);
        loadingState.observe(options.owner, this::onLoadingStateChanged);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position).toObject(modelClass));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);

    protected void onLoadingStateChanged(@NonNull LoadingState state) {
    }

    /** Every state reaches the observer, even when loads finish faster than the main thread runs. */
    private void setState(LoadingState state) {
        mainHandler.post(() -> loadingState.setValue(state));
    }

    /** Pages keyed by the last snapshot of the previous page. */
    private class Source extends PageKeyedDataSource<DocumentSnapshot, DocumentSnapshot> {

        private final Query query;

        Source(Query query) {
            this.query = query;
        }

        @Override
        public void loadInitial(@NonNull LoadInitialParams<DocumentSnapshot> params,
                                @NonNull LoadInitialCallback<DocumentSnapshot, DocumentSnapshot> callback) {
            load(query, params.requestedLoadSize, LoadingState.LOADING_INITIAL,
                    (docs, next) -> callback.onResult(docs, null, next));
        }

        @Override
        public void loadBefore(@NonNull LoadParams<DocumentSnapshot> params,
                               @NonNull LoadCallback<DocumentSnapshot, DocumentSnapshot> callback) {
        }

        @Override
        public void loadAfter(@NonNull LoadParams<DocumentSnapshot> params,
                              @NonNull LoadCallback<DocumentSnapshot, DocumentSnapshot> callback) {
            load(query.startAfter(params.key), params.requestedLoadSize, LoadingState.LOADING_MORE, callback::onResult);
        }

        private void load(Query page, int size, LoadingState start,
                          BiConsumer<List<DocumentSnapshot>, DocumentSnapshot> result) {
            setState(start);
            // A failed load only reports ERROR and never calls the callback, so that page never
            // loads, as nothing here retries it, unlike FirebaseUI's retry().
            page.limit(size).get().addOnCompleteListener(Runnable::run, task -> {
                if (!task.isSuccessful()) {
                    setState(LoadingState.ERROR);
                    return;
                }
                List<DocumentSnapshot> docs = task.getResult().getDocuments();
                boolean last = docs.size() < size;
                result.accept(docs, last ? null : docs.get(docs.size() - 1));
                setState(last ? LoadingState.FINISHED : LoadingState.LOADED);
            });
        }
    }
}
