/*
 * Projection of five itemInSelection columns. Each column name comes from an ItemInSelection
 * constant, so a renamed column updates both places. newGalleryEntry starts at 1 only until Room
 * fills it from the row.
 */
package it.calnenex.phototeller.plugins.data.pojos;

import androidx.room.ColumnInfo;

import it.calnenex.phototeller.plugins.data.entity.ItemInSelection;

public class ItemInSelectionSubset
{
    @ColumnInfo(name = ItemInSelection.NEW_GALLERY_ENTRY_FIELD) public int newGalleryEntry = 1;
    @ColumnInfo(name = ItemInSelection.POSITION_IN_SELECTION_FIELD) public int positionInSelection;
    @ColumnInfo(name = ItemInSelection.PRESELECTION_OBJECT_JSON_FIELD) public String preselectionObjectJson;
    @ColumnInfo(name = ItemInSelection.REMOVED_FROM_SELECTION_FIELD) public int removedFromSelection;
    @ColumnInfo(name = ItemInSelection.UNIQUE_ID_FIELD) public String uniqueId;
}
