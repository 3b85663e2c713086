// Stand-in for the Play Games server, which can't be had here: the game's achievements as its Play
// Console holds them, and each player's achievement progress and saved games, held in memory.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayGamesServer
{
    /** An achievement as the game's Play Console defines it; totalSteps 0 makes it a standard one. */
    public record AchievementDefinition(String id, String name, String description, int totalSteps, long xpValue) {}

    static final Map<String, AchievementDefinition> achievements = new LinkedHashMap<>();
    private static final Map<String, PlayerData> players = new HashMap<>();
    static int savedGamesReadFailure;
    private static long clock;

    /** Publishes the game's achievements and starts the server afresh, with no players. */
    public static void setAchievements(AchievementDefinition... definitions)
    {
        achievements.clear();
        players.clear();
        savedGamesReadFailure = 0;
        for (AchievementDefinition definition : definitions)
            achievements.put(definition.id(), definition);
    }

    /** While not 0, reading the list of saved games fails with this status, as when the server can't reach them. */
    public static void failSavedGamesReads(int statusCode)
    {
        savedGamesReadFailure = statusCode;
    }

    static PlayerData player(String name)
    {
        return players.computeIfAbsent(name, PlayerData::new);
    }

    /** The server's time in milliseconds, later at each call, so that every change has its own time. */
    static long now()
    {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    static <T> Task<T> failure(int statusCode, String message)
    {
        return Tasks.forException(new ApiException(new Status(statusCode, message)));
    }

    static final class PlayerData
    {
        final Player player;
        final Map<String, Progress> progress = new HashMap<>();
        final Map<String, Save> saves = new LinkedHashMap<>();

        PlayerData(String name)
        {
            player = new Player(name);
        }
    }

    /** A player's progress on one achievement; a new player's achievements start revealed. */
    static final class Progress
    {
        int steps;
        boolean unlocked;
        long lastUpdated = -1;
    }

    /** One version of a saved game: its metadata and data. */
    static final class Version
    {
        final SnapshotMetadata metadata;
        final byte[] data;

        Version(SnapshotMetadata metadata, byte[] data)
        {
            this.metadata = metadata;
            this.data = data;
        }
    }

    /** A saved game: the version that stands and, after a conflicting commit, the other one. */
    static final class Save
    {
        Version current;
        Version conflicting;
        String conflictId;

        Save(Version current)
        {
            this.current = current;
        }
    }
}
