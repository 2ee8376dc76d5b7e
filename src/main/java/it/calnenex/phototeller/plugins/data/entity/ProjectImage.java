package it.calnenex.phototeller.plugins.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import it.calnenex.phototeller.plugins.data.converter.WorkspaceListTypeConverter;

@Entity(tableName = ProjectImage.TABLE_NAME)
public class ProjectImage {
    public static final String TABLE_NAME = "projectImages";

    //projectId groups all images of a project
    public static final String PROJECT_ID_COLUMN = "projectId";
    @ColumnInfo(index = true) public int projectId;

    public static final String PRIMARYKEY_COLUMN = "id";
    /**
     * With autoGenerate, an id of 0 on insert makes SQLite assign a new id.
     */
    @PrimaryKey(autoGenerate = true) public int id;

    public ProjectImage()
    {
    }

    /**
     * Each constant carries a fixed integer code: 0, 1 and 2.
     */
    public enum WorkspaceListType
    {
        PROJECT_IMAGE(0),
        TEMPORARY_TOADD(1),
        TEMPORARY_TOREMOVE(2)


        ;
        private int code;

        WorkspaceListType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    @TypeConverters({WorkspaceListTypeConverter.class})
    public WorkspaceListType workspaceListType;
    public String jsonStructure;
}
