package com.velmeren.isskit.DB;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * Base of every synced model: the server's id, the row's own id once saved and the soft-delete
 * flag.
 */
public abstract class SyncableEntity extends Model {
    @Column
    public Integer id;

    @Column
    public Long mobileId;

    @Column
    public boolean isDeleted = false;

    public boolean saveWithRelations() {
        return saveWithoutRelations();
    }

    /**
     * Saves the row. A new row is saved once more to store its own id as mobileId.
     */
    public boolean saveWithoutRelations() {
        Long rowId = save();
        if (rowId == null || rowId == -1) {
            return false;
        }
        if (mobileId == null) {
            mobileId = rowId;
            save();
        }
        return true;
    }
}
