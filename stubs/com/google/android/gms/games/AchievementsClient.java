// Stand-in for Play Games' achievements client, acting for one player on PlayGamesServer.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.PlayGamesServer.AchievementDefinition;
import com.google.android.gms.games.PlayGamesServer.Progress;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.AchievementEntity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class AchievementsClient
{
    /** The achievements screen is Play Games' own and is not rebuilt: its intent only says what it shows. */
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final PlayGamesServer.PlayerData player;

    AchievementsClient(PlayGamesServer.PlayerData player)
    {
        this.player = player;
    }

    /**
     * forceReload is ignored: the list is always built fresh from the in-memory server and never
     * marked stale, where the library may answer from its cache.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload)
    {
        List<Achievement> list = new ArrayList<>();
        for (AchievementDefinition d : PlayGamesServer.achievements.values())
        {
            Progress p = progress(d.id());
            list.add(new AchievementEntity(d.id(), d.name(), d.description(),
                    d.totalSteps() > 0 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD,
                    p.unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED,
                    p.steps, d.totalSteps(), p.lastUpdated, d.xpValue()));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(list), false));
    }

    public Task<Void> unlockImmediate(String id)
    {
        if (!PlayGamesServer.achievements.containsKey(id))
            return unknown(id);
        Progress p = progress(id);
        p.unlocked = true;
        p.lastUpdated = PlayGamesServer.now();
        return Tasks.forResult(null);
    }

    /** Adds the steps up to the total, and unlocks the achievement at the total; the answer tells whether it is unlocked. */
    public Task<Boolean> incrementImmediate(String id, int numSteps)
    {
        AchievementDefinition d = PlayGamesServer.achievements.get(id);
        if (d == null)
            return unknown(id);
        if (d.totalSteps() == 0)
            return PlayGamesServer.failure(GamesClientStatusCodes.ACHIEVEMENT_NOT_INCREMENTAL, "Achievement " + id + " has no steps");
        Progress p = progress(id);
        p.steps = Math.min(d.totalSteps(), p.steps + numSteps);
        p.unlocked |= p.steps == d.totalSteps();
        p.lastUpdated = PlayGamesServer.now();
        return Tasks.forResult(p.unlocked);
    }

    public Task<Intent> getAchievementsIntent()
    {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    private Progress progress(String id)
    {
        return player.progress.computeIfAbsent(id, k -> new Progress());
    }

    private static <T> Task<T> unknown(String id)
    {
        return PlayGamesServer.failure(GamesClientStatusCodes.ACHIEVEMENT_UNKNOWN, "Unknown achievement ID " + id);
    }
}
