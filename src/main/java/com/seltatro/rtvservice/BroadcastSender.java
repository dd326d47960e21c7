package com.seltatro.rtvservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Broadcasts between the TV service and the center. An id travels in the data URI
 * syntrol:&lt;id&gt;#&lt;disk&gt;: receivers filter on the scheme "syntrol" and read the id from
 * getSchemeSpecificPart() and the disk from getFragment().
 */
public final class BroadcastSender {

    public static final String SCHEME = "syntrol";

    private BroadcastSender() {
    }

    /** The data URI syntrol:&lt;id&gt;#&lt;disk&gt;; no fragment when disk is null. */
    public static Uri toUri(String id, String disk) {
        // A null id becomes empty so the URI keeps the syntrol scheme. Id and disk are encoded, so
        // ("g1", "d2") gives syntrol:g1#d2.
        return Uri.fromParts(SCHEME, id == null ? "" : id, disk);
    }

    /** An action without data. */
    public static void send(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    /** An action about a game on a disk. */
    public static void send(Context context, String action, String gameId, String diskId) {
        // A null diskId gives a URI without a fragment.
        context.sendBroadcast(new Intent(action, toUri(gameId, diskId)));
    }

    /** An action about one id, with no disk. */
    public static void sendBroadcast(Context context, String action, String id) {
        context.sendBroadcast(new Intent(action, toUri(id, null)));
    }
}
