package it.calnenex.phototeller.plugins.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import it.calnenex.phototeller.plugins.data.entity.ProjectImage;

import java.util.List;

@Dao
public interface ProjectImageDao {
    /**
     * Images come back in id order. An unknown projectId gives an empty list.
     */
    @Query("SELECT * FROM projectImages WHERE projectId = :projectId ORDER BY id")
    List<ProjectImage> getByProjectId(int projectId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ProjectImage> projectImages);

    /**
     * Removes the images of every project, not just one, and returns the number deleted.
     */
    @Query("DELETE FROM projectImages")
    int deleteAll();
}
