// Stand-in for Google Play services' GCM client (com.google.android.gms.gcm.GoogleCloudMessaging):
// the Play services host app and the push service can't be reached here. register() gives this
// install a random token per sender, kept in the app's preferences, that the dispatch stand-in
// accepts; a push is an intent whose "message_type" extra, when present, tells its kind.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public final class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFS = "gcm_stand_in";

    private static GoogleCloudMessaging instance;
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IOException("INVALID_SENDER");
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().isEmpty())
                throw new IOException("INVALID_SENDER");
        }
        String key = "token:" + Arrays.toString(senderIds);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
