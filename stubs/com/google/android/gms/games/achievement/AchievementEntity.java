// Stand-in for Play Games' achievement entity: a copy of an achievement that outlives its buffer.
// The game's achievement images are not published to the stand-in, so their URLs are null.
package com.google.android.gms.games.achievement;

public class AchievementEntity implements Achievement
{
    private final String id;
    private final String name;
    private final String description;
    private final int type;
    private final int state;
    private final int currentSteps;
    private final int totalSteps;
    private final long lastUpdated;
    private final long xpValue;

    public AchievementEntity(String id, String name, String description, int type, int state,
                             int currentSteps, int totalSteps, long lastUpdated, long xpValue)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
        this.lastUpdated = lastUpdated;
        this.xpValue = xpValue;
    }

    public AchievementEntity(Achievement a)
    {
        this(a.getAchievementId(), a.getName(), a.getDescription(), a.getType(), a.getState(),
                a.getCurrentSteps(), a.getTotalSteps(), a.getLastUpdatedTimestamp(), a.getXpValue());
    }

    public String getAchievementId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUnlockedImageUrl() { return null; }
    public String getRevealedImageUrl() { return null; }
    public int getType() { return type; }
    public int getState() { return state; }
    public int getCurrentSteps() { return currentSteps; }
    public int getTotalSteps() { return totalSteps; }
    /**
     * Plain digits with no locale formatting, whereas Play Games gives the step count formatted
     * for the user's locale.
     */
    public String getFormattedCurrentSteps() { return String.valueOf(currentSteps); }
    public String getFormattedTotalSteps() { return String.valueOf(totalSteps); }
    public long getLastUpdatedTimestamp() { return lastUpdated; }
    public long getXpValue() { return xpValue; }
}
