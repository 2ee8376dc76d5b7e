package it.calnenex.phototeller.plugins.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import it.calnenex.phototeller.plugins.data.entity.ItemInSelection;
import it.calnenex.phototeller.plugins.data.pojos.ItemInSelectionSubset;

import java.util.List;

@Dao
public interface ItemInSelectionDao {
    @Query("SELECT * FROM itemInSelection")
    List<ItemInSelection> testgetall();  //TODO: DELETE!!!!

    @Query("SELECT * FROM itemInSelection WHERE callbackId = :callbackId ORDER BY positionInSelection")
    List<ItemInSelection> getFromSelection(String callbackId);

    @Query("SELECT * FROM itemInSelection WHERE callbackId = :callbackId AND removedFromSelection < 1 ORDER BY positionInSelection")
    List<ItemInSelection> getNotRemoved(String callbackId);

    /**
     * On a key conflict the existing row is replaced by the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ItemInSelection> itemsInSelection);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ItemInSelection itemInSelection);

    @Query("UPDATE itemInSelection SET removedFromSelection = 1 WHERE callbackId = :callbackId")
    void removeAllItemsFromSelection(String callbackId);

    @Query("UPDATE itemInSelection SET removedFromSelection = 1 WHERE callbackId = :callbackId AND positionInSelection = :positionInSelection")
    void removeItemFromSelection(String callbackId, int positionInSelection);

    /**
     * Flags every new gallery entry, and the entry at imageToReplaceIndex + 1, as removed. Rows
     * stay stored and keep their positions.
     */
    @Query("UPDATE itemInSelection SET removedFromSelection = 1 WHERE callbackId = :callbackId AND (newGalleryEntry > 0 OR positionInSelection = (:imageToReplaceIndex + 1))")
    void removeAllEnabledItemsFromSelection(String callbackId, int imageToReplaceIndex);

    //Look up a non-social item of a selection by its uniqueId.
    @Query("SELECT * FROM itemInSelection WHERE callbackId = :callbackId AND uniqueId = :uniqueId AND social < 1 LIMIT 1")
    ItemInSelection getGalleryItemById(String callbackId, String uniqueId);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    int update(ItemInSelection itemInSelection);

    /**
     * Shifts later items down one slot to close the gap left by a removal. For example, positions
     * 0 to 4 with 2 removed become 0, 1, 3→2, 4→3. Run this after the removal. Run before it, the
     * item at removedFrom+1 moves onto removedFrom and is removed too.
     */
    @Query("UPDATE itemInSelection SET positionInSelection = positionInSelection - 1 WHERE callbackId = :callbackId AND positionInSelection > :removedFrom")
    int decrementPositionsAfterRemove(String callbackId, int removedFrom);

    /**
     * Includes rows flagged as removed and leaves out social rows, in no set order.
     */
    @Query("SELECT uniqueId,positionInSelection, removedFromSelection, newGalleryEntry, preselectionObjectJson FROM itemInSelection " +
            "WHERE callbackId = :callbackId AND social < 1")
    //Get the gallery items of a selection with their selection state
    LiveData<List<ItemInSelectionSubset>> getGallerySelectedData(String callbackId);

    /**
     * Counts only items not flagged removed.
     */
    @Query("SELECT COUNT(*) " +
            "FROM itemInSelection " +
            "WHERE callbackId = :callbackId AND removedFromSelection = 0")
    LiveData<Integer> liveCount(String callbackId);

    @Query("SELECT * " +
            "FROM itemInSelection " +
            "WHERE callbackId = :callbackId AND uniqueId = :uniqueId AND social < 1 LIMIT 1")
    LiveData<ItemInSelection> getGalleryItemLiveById(String callbackId, String uniqueId);

    /**
     * The row at positionInSelection whose removed flag equals removedFromSelection.
     */
    @Query("SELECT * FROM itemInSelection WHERE callbackId = :callbackId AND positionInSelection = :positionInSelection AND removedFromSelection = :removedFromSelection LIMIT 1")
    LiveData<ItemInSelection> getItemByPositionLive(String callbackId, int positionInSelection, int removedFromSelection);
}
