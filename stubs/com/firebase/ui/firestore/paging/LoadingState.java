// Stand-in for the unavailable FirebaseUI Firestore paging library: the adapter's loading states.
package com.firebase.ui.firestore.paging;

public enum LoadingState { LOADING_INITIAL, LOADING_MORE, LOADED, FINISHED, ERROR }
