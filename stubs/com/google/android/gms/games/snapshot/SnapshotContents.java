// Stand-in for Play Games' saved-game contents: the data of an open save, until it is committed.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents
{
    private byte[] data;
    private boolean closed;

    public SnapshotContents(byte[] data)
    {
        this.data = data.clone();
    }

    public byte[] readFully() throws IOException
    {
        if (closed)
            throw new IOException("The saved game is closed");
        return data.clone();
    }

    public boolean writeBytes(byte[] content)
    {
        if (closed)
            return false;
        data = content.clone();
        return true;
    }

    /** The data, which closes the contents: the save was committed or discarded. */
    public byte[] close()
    {
        closed = true;
        return data.clone();
    }
}
