package it.calnenex.phototeller.plugins.data.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = PictureSelection.TABLE_NAME)
public class PictureSelection {
    public static final String TABLE_NAME = "pictureSelection";

    //callbackId is not only the call identifier but is also the primaryKey
    @PrimaryKey @NonNull
    public String callbackId;
    /**
     * ItemInSelection's foreign key refers to this name, so it must stay equal to the callbackId
     * field.
     */
    public static final String PRIMARY_KEY_COLUMN_NAME = "callbackId";

    public int maxItems = 0;
    public int minItems = 0;
    public int multiplier = 0;
    public int showSelectAllBtn;

    public int imageToReplaceIndex = -1;
    public String orientation;
    public int showCalnenexChannel = 0;

    //Default value for lastUpdateTime will be new Date in milliseconds
    public long lastUpdateTime = 0;
    /**
     * This is the column name used when querying or ordering by update time.
     */
    public static final String LAST_UPDATE_TIME_FIELD = "lastUpdateTime";

    public int lowThumbsMemoryWarningGenerated;
    public int stopThumbnailsCaching;

    public int warningOnExit;

    public String projectType;

    public int isPoster;

    public String forceEvenOdd;

    public int countableMarkers;

    /**
     * A new instance is stamped with the current time in milliseconds since the epoch. A row
     * loaded by Room gets its stored value set after this runs.
     */
    public PictureSelection() {
        //Default value for lastUpdateTime will be new Date in milliseconds
        this.lastUpdateTime = new Date().getTime();
    }
}
