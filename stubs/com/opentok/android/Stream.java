// Stand-in for the OpenTok Android SDK's Stream (com.opentok.android video service; no real video): a stream
// published to a session by one connection.
package com.opentok.android;

import java.util.UUID;

public final class Stream {
    public enum StreamVideoType { StreamVideoTypeCamera, StreamVideoTypeScreen }

    private final String streamId = UUID.randomUUID().toString();
    private final Session session;
    private final Connection connection;

    Stream(Session session, Connection connection) {
        this.session = session;
        this.connection = connection;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }

    public Session getSession() {
        return session;
    }
}
