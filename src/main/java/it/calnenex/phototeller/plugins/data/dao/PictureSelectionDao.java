/*
 * Declares how PictureSelection rows are inserted, updated, cleared and read back. The newest row
 * by lastUpdateTime can be read either once or as LiveData that follows changes to the table.
 */
package it.calnenex.phototeller.plugins.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import it.calnenex.phototeller.plugins.data.entity.PictureSelection;

import java.util.List;

@Dao
public interface PictureSelectionDao {
    @Query("SELECT * FROM pictureSelection")
    List<PictureSelection> testgetall(); //TODO: DELETE!!!!

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PictureSelection pictureSelection);

    /**
     * Returns how many rows changed, which is 0 when no stored row matches.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    int update(PictureSelection pictureSelection);

    /**
     * When several rows tie on the newest lastUpdateTime, LIMIT 1 returns just one of them, and an
     * empty table yields null.
     */
    @Query("SELECT * FROM pictureSelection WHERE lastUpdateTime = (SELECT MAX(lastUpdateTime) FROM pictureSelection) LIMIT 1")
    LiveData<PictureSelection> getLastSelection();  //TODO: DELETE!!!!

    @Query("DELETE FROM pictureSelection")
    int deleteAll();

    @Query("SELECT * FROM pictureSelection WHERE lastUpdateTime = (SELECT MAX(lastUpdateTime) FROM pictureSelection) LIMIT 1")
    PictureSelection getLast();

}
