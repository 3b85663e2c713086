// Stand-in for Play Games' achievement: what the game reads of one achievement.
package com.google.android.gms.games.achievement;

public interface Achievement
{
    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;
    int STATE_HIDDEN = 2;
    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    String getAchievementId();
    String getName();
    String getDescription();
    String getUnlockedImageUrl();
    String getRevealedImageUrl();
    int getType();
    int getState();
    int getCurrentSteps();
    int getTotalSteps();
    String getFormattedCurrentSteps();
    String getFormattedTotalSteps();
    long getLastUpdatedTimestamp();
    long getXpValue();
}
