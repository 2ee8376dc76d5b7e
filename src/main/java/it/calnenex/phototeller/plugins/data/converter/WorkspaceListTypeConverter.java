/*
 * Lets Room store WorkspaceListType as its integer code and read it back.
 */
package it.calnenex.phototeller.plugins.data.converter;

import androidx.room.TypeConverter;

import it.calnenex.phototeller.plugins.data.entity.ProjectImage;

public class WorkspaceListTypeConverter {
    @TypeConverter
    public static ProjectImage.WorkspaceListType toWorkspaceListType(int wstypeCode) {
        // A linear scan over the constants; an unknown code returns null, and if two constants
        // share a code the first one declared wins.
        for(ProjectImage.WorkspaceListType type:ProjectImage.WorkspaceListType.values()) {
            if(type.getCode()==wstypeCode) {
                return type;
            }
        }
        return null;
    }

    @TypeConverter
    public static Integer toWorkspaceListTypeCode(ProjectImage.WorkspaceListType wstype) {
        return wstype==null ? null : wstype.getCode();
    }
}
