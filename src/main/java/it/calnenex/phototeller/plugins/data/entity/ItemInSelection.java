/*
 * Room entity for one picture inside a selection, linked to its PictureSelection row through
 * callbackId. fromJsonObject builds a row from a gallery JSON item plus the selection fields the
 * caller supplies. toJSONObject writes only part of the fields back out. Flags such as social,
 * newGalleryEntry and removedFromSelection are stored as int 0 or 1, not as booleans.
 */
package it.calnenex.phototeller.plugins.data.entity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.PrimaryKey;

import io.sentry.event.Event;

import it.calnenex.phototeller.plugins.browsegallery.com.example.android.displayingbitmaps.util.ThreadSafeRaven;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ON DELETE CASCADE means deleting a PictureSelection row also deletes every item whose callbackId
 * matches it.
 */
@Entity(
        tableName = ItemInSelection.TABLE_NAME,
        foreignKeys = @ForeignKey(
                entity = PictureSelection.class,
                parentColumns = PictureSelection.PRIMARY_KEY_COLUMN_NAME,
                childColumns = ItemInSelection.FOREIGN_KEY_COLUMN,
                onDelete = ForeignKey.CASCADE))
public class ItemInSelection {
    public static final String TABLE_NAME = "itemInSelection";

    @PrimaryKey @NonNull
    public String uniqueId;
    /**
     * These column-name constants are reused by ItemInSelectionSubset, so queries and projections
     * stay aligned with the fields.
     */
    public static final String UNIQUE_ID_FIELD = "uniqueId";

    /**
     * Indexed because it is the foreign-key column, which is used for per-selection lookups and
     * cascading deletes.
     */
    @ColumnInfo(index = true) public String callbackId;
    public static final String FOREIGN_KEY_COLUMN = "callbackId";

    public int positionInSelection;
    public static final String POSITION_IN_SELECTION_FIELD = "positionInSelection";

    public long date;
    public int height;
    public String hresPath;
    public String latitude;
    public String longitude;
    public int newGalleryEntry = 1;
    public static final String NEW_GALLERY_ENTRY_FIELD = "newGalleryEntry";

    public String preselectionObjectJson;
    public static final String PRESELECTION_OBJECT_JSON_FIELD = "preselectionObjectJson";

    public int removedFromSelection;
    public static final String REMOVED_FROM_SELECTION_FIELD = "removedFromSelection";

    public int orientation;
    public int social;
    public static final String SOCIAL_FIELD = "social";
    public int width;

    /**
     * Only keys present in the JSON are copied, so missing ones keep Java defaults (0 or null).
     * callbackId, newGalleryEntry and positionInSelection always come from the arguments. Type
     * mismatches other than date propagate as JSONException.
     */
    static public ItemInSelection fromJsonObject(JSONObject json, String callbackId, int newGalleryEntry, int positionInSelection, Context context) throws JSONException {
        ItemInSelection itemInSelection = new ItemInSelection();

        itemInSelection.callbackId = callbackId;
        itemInSelection.newGalleryEntry = newGalleryEntry;
        itemInSelection.positionInSelection = positionInSelection;

        if(json.has("date")) {
            try {
                // A value that is not a number lands in the catch, where date stays 0 and the raw
                // text is reported instead of failing the whole item.
                itemInSelection.date = json.getLong("date");
            } catch (JSONException e) {
                HashMap<String, Object> extra = new HashMap<>();
                String nonTimestampDate = json.getString("date");

                // Blank or whitespace-only dates are skipped silently; only non-empty text is sent
                // to ThreadSafeRaven at ERROR level.
                if(nonTimestampDate!=null && !nonTimestampDate.trim().isEmpty()) {
                    extra.put("nonTimestampDate", nonTimestampDate);
                    ThreadSafeRaven.capture(context, "Could not get timestamp date from gallery", Event.Level.ERROR, extra);
                }
            }
        }
        if(json.has("height")) {
            itemInSelection.height = json.getInt("height");
        }
        if(json.has("hresPath")) {
            itemInSelection.hresPath = json.getString("hresPath");
        }
        if(json.has("latitude")) {
            itemInSelection.latitude = json.getString("latitude");
        }
        if(json.has("longitude")) {
            itemInSelection.longitude = json.getString("longitude");
        }
        if(json.has("orientation")) {
            itemInSelection.orientation = json.getInt("orientation");
        }
        if(json.has("social")) {
            // A JSON true becomes 1 and false becomes 0.
            itemInSelection.social = json.getBoolean("social")?1:0;
        }
        if(json.has("uniqueId")) {
            itemInSelection.uniqueId = json.getString("uniqueId");
        }
        if(json.has("width")) {
            itemInSelection.width = json.getInt("width");
        }

        return itemInSelection;
    }

    /**
     * social, callbackId, positionInSelection, preselectionObjectJson and removedFromSelection are
     * not written. With org.json, putting a null string such as hresPath leaves that key out.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject itemObject = new JSONObject();
        itemObject.put("date", date);
        itemObject.put("height", height);
        itemObject.put("hresPath", hresPath);
        itemObject.put("latitude", latitude);
        itemObject.put("longitude", longitude);
        itemObject.put("newGalleryEntry", newGalleryEntry);
        itemObject.put("orientation", orientation);
        itemObject.put("width", width);
        itemObject.put("uniqueId", uniqueId);
        return itemObject;
    }
}
