package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for comScore's Census, which no registry serves: it sends nothing and only logs the
 * start it is told of.
 */
public class Census {

    private static final Census INSTANCE = new Census();

    public static Census getInstance() {
        return INSTANCE;
    }

    public void notifyStart(Context context, String customerId, String publisherSecret) {
        Log.i("Census", "notifyStart " + customerId);
    }
}
