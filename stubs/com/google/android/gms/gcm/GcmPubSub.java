/*
 * Stand-in for Google Play services' GcmPubSub, which no registry here serves. It checks what a
 * topic subscription needs and keeps the subscriptions of each token.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GcmPubSub {

    private static final GcmPubSub INSTANCE = new GcmPubSub();

    private final Map<String, Set<String>> m_subscriptions = new HashMap<>();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty())
            throw new IllegalArgumentException("Invalid registration token");
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]+"))
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        Set<String> topics = m_subscriptions.get(registrationToken);
        if (topics == null) {
            topics = new HashSet<>();
            m_subscriptions.put(registrationToken, topics);
        }
        topics.add(topic);
    }
}
