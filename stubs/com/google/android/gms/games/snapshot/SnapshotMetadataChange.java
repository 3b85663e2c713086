// Stand-in for Play Games' change to a saved game's metadata: what is not set stays as it was.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange
{
    private final String description;
    private final Long playedTimeMillis;
    private final Bitmap coverImage;

    private SnapshotMetadataChange(Builder builder)
    {
        description = builder.description;
        playedTimeMillis = builder.playedTimeMillis;
        coverImage = builder.coverImage;
    }

    public String getDescription() { return description; }
    public Long getPlayedTimeMillis() { return playedTimeMillis; }
    public Bitmap getCoverImage() { return coverImage; }

    public static final class Builder
    {
        private String description;
        private Long playedTimeMillis;
        private Bitmap coverImage;

        public Builder setDescription(String description)
        {
            this.description = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis)
        {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public Builder setCoverImage(Bitmap coverImage)
        {
            this.coverImage = coverImage;
            return this;
        }

        public SnapshotMetadataChange build()
        {
            return new SnapshotMetadataChange(this);
        }
    }
}
