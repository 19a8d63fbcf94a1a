/*
 * Holds one conflicting record: its id, local and remote data strings, local and remote int
 * timestamps, and a flag for a just-completed account switch. The constructor stores every value
 * as passed, with no checks, and no setters exist, so the state never changes afterwards.
 */
package ie.velnozo.util;

public class ConflictPayload {
    private boolean mHasJustSwitchedAccounts;
    /**
     * The timestamps are plain ints, so callers must fit their values into 32 bits, and nothing
     * here compares local against remote.
     */
    private int mTimestampLocal;
    private int mTimestampRemote;
    private String mRecordId;
    private String mDataLocal;
    private String mDataRemote;

    public ConflictPayload(boolean hasJustSwitchedAccounts,
                            int timestampLocal,
                            int timestampRemote,
                            String recordId,
                            String dataLocal,
                            String dataRemote )
    {
        mHasJustSwitchedAccounts = hasJustSwitchedAccounts;
        mTimestampLocal = timestampLocal;
        mTimestampRemote = timestampRemote;
        mRecordId = recordId;
        mDataLocal = dataLocal;
        mDataRemote = dataRemote;
    }

    public String getDataLocal() {
        return mDataLocal;
    }

    public String getDataRemote() {
        return mDataRemote;
    }

    public boolean getHasJustSwitchedAccounts() {
        return mHasJustSwitchedAccounts;
    }

    public String getRecordId() {
        return mRecordId;
    }

    public int getTimestampLocal() {
        return mTimestampLocal;
    }

    public int getTimestampRemote() {
        return mTimestampRemote;
    }
}
