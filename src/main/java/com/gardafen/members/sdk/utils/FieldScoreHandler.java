package com.gardafen.members.sdk.utils;

/**
 * A field whose value also counts as a score.
 */
public interface FieldScoreHandler {
    int getFieldScore();
}
