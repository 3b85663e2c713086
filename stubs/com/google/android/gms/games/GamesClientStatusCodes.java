// Stand-in for Play Games' status codes: those that the stand-in's server fails with.
package com.google.android.gms.games;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GamesClientStatusCodes extends CommonStatusCodes
{
    public static final int ACHIEVEMENT_UNKNOWN = 3001;
    public static final int ACHIEVEMENT_NOT_INCREMENTAL = 3002;
    public static final int SNAPSHOT_NOT_FOUND = 26570;
    public static final int SNAPSHOT_CONFLICT_MISSING = 26576;

    /**
     * Only these four games codes are named here, unlike the library's full list.
     */
    public static String getStatusCodeString(int statusCode)
    {
        switch (statusCode)
        {
            case ACHIEVEMENT_UNKNOWN: return "ACHIEVEMENT_UNKNOWN";
            case ACHIEVEMENT_NOT_INCREMENTAL: return "ACHIEVEMENT_NOT_INCREMENTAL";
            case SNAPSHOT_NOT_FOUND: return "SNAPSHOT_NOT_FOUND";
            case SNAPSHOT_CONFLICT_MISSING: return "SNAPSHOT_CONFLICT_MISSING";
            default: return CommonStatusCodes.getStatusCodeString(statusCode);
        }
    }
}
