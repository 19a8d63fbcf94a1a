/*
 * Collects ConflictPayload records in insertion order, keeping duplicates and nulls as given, and
 * returns them as a new array sized exactly to the current count.
 */
package ie.velnozo.util;

import java.util.ArrayList;

public class ConflictListContainer {
    private ArrayList <ConflictPayload> mConflicts;

    public ConflictListContainer()
    {
        mConflicts = new ArrayList<>();
    }

    public void addConflict(ConflictPayload conflictPayload)
    {
        mConflicts.add(conflictPayload);
    }

    public ConflictPayload[] getConflicts()
    {
        ConflictPayload[] conflictsArray = new ConflictPayload[mConflicts.size()];

        mConflicts.toArray(conflictsArray);

        return conflictsArray;
    }
}
