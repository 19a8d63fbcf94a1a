// Stand-in for the Facebook Android SDK's GraphRequestBatch: runs its requests in order on the
// main looper (each answering its own callback, as GraphRequest does), then the batch callbacks.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GraphRequestBatch {

    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }

    private final List<GraphRequest> mRequests;
    private final List<Callback> mCallbacks = new ArrayList<>();

    public GraphRequestBatch(Collection<GraphRequest> requests) {
        mRequests = new ArrayList<>(requests);
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    public int size() {
        return mRequests.size();
    }

    public GraphRequest get(int index) {
        return mRequests.get(index);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (GraphRequest request : mRequests) {
                request.deliver(request.answer());
            }
            for (Callback callback : mCallbacks) {
                callback.onBatchCompleted(this);
            }
        });
    }
}
