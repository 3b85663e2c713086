// Stand-in for Play Games' saved-games client, acting for one player on PlayGamesServer. A save
// opened before another commit of it landed, then committed, is held as a conflict until resolved.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.PlayGamesServer.Save;
import com.google.android.gms.games.PlayGamesServer.Version;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SnapshotsClient
{
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    /** The saved-games screen is Play Games' own and is not rebuilt: its intent only says what it shows. */
    public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SELECT_SNAPSHOT";
    /** The screen's answer: the picked save's metadata, or a request for a new save. */
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

    private final PlayGamesServer.PlayerData player;

    SnapshotsClient(PlayGamesServer.PlayerData player)
    {
        this.player = player;
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound)
    {
        return open(fileName, createIfNotFound, 0);
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy)
    {
        Save save = player.saves.get(fileName);
        if (save == null)
        {
            if (!createIfNotFound)
                return notFound(fileName);
            save = new Save(new Version(new SnapshotMetadata(UUID.randomUUID().toString(), fileName, "",
                    player.player, null, 0, PlayGamesServer.now()), new byte[0]));
            player.saves.put(fileName, save);
        }
        // Only the most-recently-modified policy is acted on here; any other value, including the
        // longest-playtime, last-known-good and highest-progress policies that Play Games resolves
        // by itself, returns the conflict as the manual policy would.
        if (save.conflicting != null && conflictPolicy == RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
        {
            if (save.conflicting.metadata.getLastModifiedTimestamp() > save.current.metadata.getLastModifiedTimestamp())
                save.current = save.conflicting;
            save.conflicting = null;
        }
        if (save.conflicting != null)
            return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(save.conflictId,
                    open(save.current), open(save.conflicting))));
        return Tasks.forResult(new DataOrConflict<>(open(save.current), null));
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata)
    {
        return open(metadata.getUniqueName(), false);
    }

    /** Stores the data and the change; a commit on a save that changed since it was opened is held as a conflict. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change)
    {
        SnapshotMetadata opened = snapshot.getMetadata();
        Save save = player.saves.get(opened.getUniqueName());
        if (save == null)
            return notFound(opened.getUniqueName());
        Version version = changed(opened, snapshot.getSnapshotContents().close(), change);
        if (opened.getLastModifiedTimestamp() == save.current.metadata.getLastModifiedTimestamp())
            save.current = version;
        else
        {
            save.conflicting = version;
            save.conflictId = UUID.randomUUID().toString();
        }
        return Tasks.forResult(version.metadata);
    }

    /** Closes an opened save and stores nothing. */
    public Task<Void> discardAndClose(Snapshot snapshot)
    {
        snapshot.getSnapshotContents().close();
        return Tasks.forResult(null);
    }

    public Task<String> delete(SnapshotMetadata metadata)
    {
        Save save = player.saves.remove(metadata.getUniqueName());
        if (save == null)
            return notFound(metadata.getUniqueName());
        return Tasks.forResult(save.current.metadata.getSnapshotId());
    }

    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload)
    {
        // forceReload is ignored and the result is never marked stale, because the list is always
        // built from the saves held in memory rather than taken from a cache as in Play Games.
        if (PlayGamesServer.savedGamesReadFailure != 0)
            return PlayGamesServer.failure(PlayGamesServer.savedGamesReadFailure, "Saved games can't be read");
        List<SnapshotMetadata> list = new ArrayList<>();
        for (Save save : player.saves.values())
            list.add(save.current.metadata);
        return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(list), false));
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots)
    {
        return Tasks.forResult(new Intent(ACTION_SELECT_SNAPSHOT).putExtra("title", title)
                .putExtra("allowAdd", allowAddButton).putExtra("allowDelete", allowDelete).putExtra("max", maxSnapshots));
    }

    /** Keeps the given side of the conflict and ends it. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot)
    {
        for (Save save : player.saves.values())
        {
            if (save.conflicting != null && save.conflictId.equals(conflictId))
            {
                save.current = changed(snapshot.getMetadata(), snapshot.getSnapshotContents().close(), new SnapshotMetadataChange.Builder().build());
                save.conflicting = null;
                return Tasks.forResult(new DataOrConflict<>(open(save.current), null));
            }
        }
        return PlayGamesServer.failure(GamesClientStatusCodes.SNAPSHOT_CONFLICT_MISSING, "No conflict " + conflictId);
    }

    /** A new version of the save: the data, and the metadata with the change applied, modified now; a new cover image gets a new URL. */
    private Version changed(SnapshotMetadata m, byte[] data, SnapshotMetadataChange change)
    {
        long now = PlayGamesServer.now();
        return new Version(new SnapshotMetadata(m.getSnapshotId(), m.getUniqueName(),
                change.getDescription() != null ? change.getDescription() : m.getDescription(), player.player,
                change.getCoverImage() != null ? "cover:" + m.getSnapshotId() + "/" + now : m.getCoverImageUrl(),
                change.getPlayedTimeMillis() != null ? change.getPlayedTimeMillis() : m.getPlayedTime(), now), data);
    }

    private static <T> Task<T> notFound(String fileName)
    {
        return PlayGamesServer.failure(GamesClientStatusCodes.SNAPSHOT_NOT_FOUND, "No saved game " + fileName);
    }

    private static Snapshot open(Version version)
    {
        return new Snapshot(version.metadata, version.data);
    }

    public static class DataOrConflict<T>
    {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict)
        {
            this.data = data;
            this.conflict = conflict;
        }

        public T getData() { return data; }
        public SnapshotConflict getConflict() { return conflict; }
        public boolean isConflict() { return conflict != null; }
    }

    public static class SnapshotConflict
    {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot)
        {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() { return conflictId; }
        public Snapshot getSnapshot() { return snapshot; }
        public Snapshot getConflictingSnapshot() { return conflictingSnapshot; }
    }
}
