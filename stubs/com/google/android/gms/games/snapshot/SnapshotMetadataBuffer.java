// Stand-in for Play Games' buffer of saved-game metadata: the listed saves until it is released.
package com.google.android.gms.games.snapshot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata>
{
    private final List<SnapshotMetadata> list;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> list)
    {
        this.list = new ArrayList<>(list);
    }

    public int getCount()
    {
        return list.size();
    }

    /** Frees the buffer; its metadata can't be read after this. */
    public void release()
    {
        list.clear();
    }

    @Override
    public Iterator<SnapshotMetadata> iterator()
    {
        return list.iterator();
    }
}
