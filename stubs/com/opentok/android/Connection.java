// Stand-in for the OpenTok Android SDK's Connection (com.opentok.android video service; no real video): a
// participant's connection and the data it joined with.
package com.opentok.android;

import java.util.UUID;

public final class Connection {
    private final String connectionId = UUID.randomUUID().toString();
    private final String data;

    Connection(String data) {
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getData() {
        return data;
    }
}
