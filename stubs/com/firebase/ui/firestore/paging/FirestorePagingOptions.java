// Stand-in for the unavailable FirebaseUI Firestore paging library: what FirestorePagingAdapter pages.
package com.firebase.ui.firestore.paging;

import androidx.lifecycle.LifecycleOwner;
import androidx.paging.PagedList;

import com.google.firebase.firestore.Query;

public final class FirestorePagingOptions<T> {

    LifecycleOwner owner;
    Query query;
    PagedList.Config config;
    Class<T> modelClass;

    private FirestorePagingOptions() {
    }

    public static final class Builder<T> {

        private final FirestorePagingOptions<T> options = new FirestorePagingOptions<>();

        public Builder<T> setLifecycleOwner(LifecycleOwner owner) {
            options.owner = owner;
            return this;
        }

        public Builder<T> setQuery(Query query, PagedList.Config config, Class<T> modelClass) {
            options.query = query;
            options.config = config;
            options.modelClass = modelClass;
            return this;
        }

        /**
         * Nothing is checked here; FirebaseUI's build throws IllegalStateException when setQuery
         * was never called.
         */
        public FirestorePagingOptions<T> build() {
            return options;
        }
    }
}
