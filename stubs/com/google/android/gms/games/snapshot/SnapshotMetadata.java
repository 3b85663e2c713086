// Stand-in for Play Games' saved-game metadata: an unchanging record that can be put in an intent.
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;

public class SnapshotMetadata implements Parcelable
{
    private final String snapshotId;
    private final String uniqueName;
    private final String description;
    private final Player owner;
    private final String coverImageUrl;
    private final long playedTime;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(String snapshotId, String uniqueName, String description, Player owner,
                            String coverImageUrl, long playedTime, long lastModifiedTimestamp)
    {
        this.snapshotId = snapshotId;
        this.uniqueName = uniqueName;
        this.description = description;
        this.owner = owner;
        this.coverImageUrl = coverImageUrl;
        this.playedTime = playedTime;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    /** A copy that outlives its buffer; this record never changes, so it is its own copy. */
    public SnapshotMetadata freeze()
    {
        return this;
    }

    public String getSnapshotId() { return snapshotId; }
    public String getUniqueName() { return uniqueName; }
    public String getTitle() { return uniqueName; }
    public String getDescription() { return description; }
    public Player getOwner() { return owner; }
    public String getCoverImageUrl() { return coverImageUrl; }
    public long getPlayedTime() { return playedTime; }
    public long getLastModifiedTimestamp() { return lastModifiedTimestamp; }

    @Override
    public String toString()
    {
        return "SnapshotMetadata{" + uniqueName + ", " + description + ", modified " + lastModifiedTimestamp + "}";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(snapshotId);
        out.writeString(uniqueName);
        out.writeString(description);
        // Only the owner's display name goes into the parcel, so createFromParcel gives a new
        // Player with that name rather than the owner object itself.
        out.writeString(owner.getDisplayName());
        out.writeString(coverImageUrl);
        out.writeLong(playedTime);
        out.writeLong(lastModifiedTimestamp);
    }

    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>()
    {
        @Override
        public SnapshotMetadata createFromParcel(Parcel in)
        {
            return new SnapshotMetadata(in.readString(), in.readString(), in.readString(),
                    new Player(in.readString()), in.readString(), in.readLong(), in.readLong());
        }

        @Override
        public SnapshotMetadata[] newArray(int size)
        {
            return new SnapshotMetadata[size];
        }
    };
}
