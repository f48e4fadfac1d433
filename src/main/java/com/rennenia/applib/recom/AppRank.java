package com.rennenia.applib.recom;

import java.util.List;

/**
 * A recommended app's place in the ranking (1 is first) and what it matched.
 */
public final class AppRank {

    public final String appId;
    public final int rank;
    public final List<String> matches;

    public AppRank(String appId, int rank, List<String> matches) {
        this.appId = appId;
        this.rank = rank;
        this.matches = matches;
    }
}
