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

    @Query("SELECT * FROM itemInSelection WHERE selectionId = :selectionId ORDER BY selectionPosition")
    List<ItemInSelection> getFromSelection(String selectionId);

    @Query("SELECT * FROM itemInSelection WHERE selectionId = :selectionId AND removed = 0 ORDER BY selectionPosition")
    List<ItemInSelection> getNotRemoved(String selectionId);

    /**
     * On a key conflict the existing row is replaced by the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ItemInSelection> pictureSelections);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ItemInSelection pictureSelections);

    @Query("DELETE FROM itemInSelection WHERE selectionId = :selectionId")
    void removeAllItemsFromSelection(String selectionId);

    @Query("DELETE FROM itemInSelection WHERE selectionId = :selectionId AND selectionPosition = :position")
    void removeItemFromSelection(String selectionId, int position);

    /**
     * Deletes only non-removed items at or after position and leaves the positions of the rest
     * unchanged.
     */
    @Query("DELETE FROM itemInSelection WHERE selectionId = :selectionId AND removed = 0 AND selectionPosition >= :position")
    void removeAllEnabledItemsFromSelection(String selectionId, int position);

    //Look up an item of a selection by its callback id.
    @Query("SELECT * FROM itemInSelection WHERE selectionId = :selectionId AND callbackId = :itemId")
    ItemInSelection getGalleryItemById(String selectionId, String itemId);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract int update(ItemInSelection itemInSelection);

    /**
     * Shifts later items down one slot to close the gap left by a removal. For example, positions
     * 0 to 4 with 2 removed become 0, 1, 3→2, 4→3. Run this after the delete. Run before it, the
     * item at removedFrom+1 moves onto removedFrom and is deleted too.
     */
    @Query("UPDATE itemInSelection SET selectionPosition = (selectionPosition - 1) WHERE selectionId = :selectionId AND selectionPosition > :removedFrom")
    abstract int decrementPositionsAfterRemove(String selectionId, int removedFrom);

    /**
     * The LEFT OUTER JOIN keeps items that have no gallery row, with the three gallery columns
     * null.
     */
    @Query("SELECT itemInSelection.*, gallery.orientation AS galleryOrientation, gallery.imageDescription AS galleryImageDescription, gallery.thumbUri AS galleryThumbUri FROM itemInSelection " +
            "LEFT OUTER JOIN gallery ON itemInSelection.callbackId = gallery.callbackId " +
            "WHERE selectionId = :itemSelectionId AND removed = 0 " +
            "ORDER BY selectionPosition")
    //Get ALL items joining gallery to have thumbnail availability information
    LiveData<List<ItemInSelectionSubset>> getGallerySelectedData(String itemSelectionId);

    /**
     * Counts only items not flagged removed.
     */
    @Query("SELECT COUNT(*) " +
            "FROM itemInSelection " +
            "WHERE selectionId = :itemSelectionId AND removed = 0")
    LiveData<Integer> liveCount(String itemSelectionId);

    @Query("SELECT itemInSelection.* " +
            "FROM itemInSelection " +
            "WHERE selectionId = :selectionId AND callbackId = :callbackId")
    LiveData<ItemInSelection> getGalleryItemLiveById(String selectionId, String callbackId);

    /**
     * index is an offset among rows with the given removed flag, not a selectionPosition. With
     * positions 0, 1 and 2, where 1 is removed, index 1 and removed 0 give position 2.
     */
    @Query("SELECT itemInSelection.* FROM itemInSelection WHERE selectionId = :selectionId AND removed = :removed ORDER BY selectionPosition LIMIT 1 OFFSET :index")
    LiveData<ItemInSelection> getItemByPositionLive(String selectionId, int index, int removed);
}
