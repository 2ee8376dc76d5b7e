/*
 * Holds the Room-backed state of a picture selection for the gallery screens: read methods hand
 * out LiveData queries, and write methods queue database work on one background thread. Some
 * queries are cached in maps, so repeated requests for the same key share one LiveData. Writes run
 * one at a time, in the order they were submitted. Writes that touch several rows run inside one
 * Room transaction, so they are committed together or rolled back together. The bulk select and
 * deselect methods read the most recent PictureSelection, index its existing rows, and then
 * insert, re-enable or disable rows; the range variant also renumbers positions after a
 * deselection.
 */
package it.calnenex.phototeller.plugins.browsegallery;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import it.calnenex.phototeller.plugins.browsegallery.com.example.android.displayingbitmaps.util.ThreadSafeRaven;
import it.calnenex.phototeller.plugins.data.RedareaSuiteDatabase;
import it.calnenex.phototeller.plugins.data.dao.ItemInSelectionDao;
import it.calnenex.phototeller.plugins.data.dao.PictureSelectionDao;
import it.calnenex.phototeller.plugins.data.entity.ItemInSelection;
import it.calnenex.phototeller.plugins.data.entity.PictureSelection;
import it.calnenex.phototeller.plugins.data.pojos.ItemInSelectionSubset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureSelectionViewModel extends AndroidViewModel {
    private PictureSelectionDao pictureSelectionDao;
    /**
     * Created once in the constructor from getLastSelection, and returned unchanged by
     * getPictureSelectionData, so all observers share this one query.
     */
    private LiveData<PictureSelection> pictureSelectionLiveData;

    private ItemInSelectionDao itemInSelectionDao;
    /**
     * A single worker thread, so queued writes never overlap and finish in call order; it is shut
     * down in onCleared.
     */
    private ExecutorService executorService;

    /**
     * Kept so that bulk writes can open a transaction and get a DAO inside it.
     */
    private RedareaSuiteDatabase redareaSuiteDatabase;

    /**
     * Cached LiveData per uniqueId, kept for the life of the ViewModel; entries are never removed.
     */
    private HashMap<String, LiveData<ItemInSelection>> galleryItemsLiveData = new HashMap<>();

    /**
     * Cached LiveData per callbackId, filled by getGallerySelectedData.
     */
    private HashMap<String, LiveData<List<ItemInSelectionSubset>>> gallerySelectedIdsLiveData = new HashMap<>();

    public PictureSelectionViewModel(Application app) {
        super(app);

        // Both DAOs come from the database obtained with the Application context, so they don't
        // hold an Activity.
        redareaSuiteDatabase = RedareaSuiteDatabase.getInstance(app);
        itemInSelectionDao = redareaSuiteDatabase.itemInSelectionDao();
        pictureSelectionDao = redareaSuiteDatabase.pictureSelectionDao();

        pictureSelectionLiveData = pictureSelectionDao.getLastSelection();
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onCleared() {
        // Writes already queued still run; the thread ends after them.
        executorService.shutdown();
    }

    /**
     * Only queues the DAO call and returns at once; the change is made after every write queued
     * before it.
     */
    public void decrementSelectionPositionsAfterRemove(final String callbackId, final int positionInSelection) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                itemInSelectionDao.decrementPositionsAfterRemove(callbackId, positionInSelection);
            }
        });
    }

    /**
     * A repeat call with the same uniqueId returns the cached LiveData. The callbackId is used
     * only when the query is first created for that uniqueId.
     */
    LiveData<ItemInSelection> getGalleryItemById(String callbackId, String uniqueId) {
        LiveData<ItemInSelection> itemLiveData;

        if (galleryItemsLiveData.containsKey(uniqueId)) {
            itemLiveData = galleryItemsLiveData.get(uniqueId);
        } else {
            itemLiveData = itemInSelectionDao.getGalleryItemLiveById(callbackId, uniqueId);
            galleryItemsLiveData.put(uniqueId, itemLiveData);
        }

        return itemLiveData;
    }

    /**
     * The first call for a callbackId creates the DAO query; later calls reuse it, so several
     * observers don't start duplicate queries.
     */
    LiveData<List<ItemInSelectionSubset>> getGallerySelectedData(String callbackId) {
        LiveData<List<ItemInSelectionSubset>> gallerySelectedData;

        if (gallerySelectedIdsLiveData.containsKey(callbackId)) {
            gallerySelectedData = gallerySelectedIdsLiveData.get(callbackId);
        } else {
            gallerySelectedData = itemInSelectionDao.getGallerySelectedData(callbackId);
            gallerySelectedIdsLiveData.put(callbackId, gallerySelectedData);
        }

        return gallerySelectedData;
    }

    /**
     * Not cached: each call returns a new LiveData from the DAO.
     */
    LiveData<ItemInSelection> getItemByPositionLive(String callbackId, int position, int removedFromSelection) {
        return itemInSelectionDao.getItemByPositionLive(callbackId, position, removedFromSelection);
    }

    LiveData<PictureSelection> getPictureSelectionData() {
        return pictureSelectionLiveData;
    }

    /**
     * Not cached: each call returns a new count query for callbackId.
     */
    LiveData<Integer> getSelectedItemsCount(String callbackId) {
        return itemInSelectionDao.liveCount(callbackId);
    }

    /**
     * Queued like every write, so the row exists only after the earlier queued tasks and this
     * insert have run.
     */
    public void insertSelectionItem(final ItemInSelection newItem) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                itemInSelectionDao.insert(newItem);
            }
        });
    }

    /**
     * Selects or deselects every picture in imagesMap against the last selection. A null list
     * returns without queuing anything; otherwise all the work runs as one transaction on the
     * write thread.
     */
    public void setAllBucketPicturesSelected(final boolean setSelected, final List<JSONObject> imagesMap, final Activity context) {
        if (imagesMap == null) {
            return;
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                redareaSuiteDatabase.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        int index, selectionSize, total;
                        PictureSelection pictureSelection = pictureSelectionDao.getLast();

                        // Remember what images are selected
                        ItemInSelectionDao inSelDao = redareaSuiteDatabase.itemInSelectionDao();
                        // Every row of the current selection, whether enabled or removed, used to
                        // classify each incoming picture.
                        List<ItemInSelection> existingSelection = inSelDao.getFromSelection(pictureSelection.callbackId);
                        selectionSize = existingSelection.size();
                        Map<String, ItemInSelection> alreadySelectedItems = new HashMap<>(selectionSize);
                        ItemInSelection selItem;
                        // total is the highest position of the rows not removed from the selection,
                        // social ones included. New positions continue after it: with positions 1
                        // and 3 still selected, the next picture gets position 4.
                        for (index = total = 0; index < selectionSize; index++) {
                            selItem = existingSelection.get(index);
                            // A removedFromSelection value below 1 marks a row that is still
                            // selected.
                            if (selItem.removedFromSelection < 1) {
                                total = Math.max(total, selItem.positionInSelection);
                            }
                            // Rows with social set still raise total but are left out of the map,
                            // so imagesMap entries never match or change them.
                            if (selItem.social < 1) {
                                alreadySelectedItems.put(selItem.uniqueId, selItem);
                            }
                        }

                        // if any picture in the imagesMap is not already in ItemInSelection, insert it
                        List<ItemInSelection> newSelectedItems = new ArrayList<>();
                        try {
                            for (index = 0; index < imagesMap.size(); index++) {
                                JSONObject imageProperties = imagesMap.get(index);
                                // Null entries are skipped rather than aborting the whole batch.
                                if (imageProperties == null) {
                                    continue;
                                }

                                // A missing "uniqueId" key throws JSONException, which rolls back
                                // everything done so far in this loop.
                                String uniqueId = imageProperties.getString("uniqueId");
                                ItemInSelection alreadySelected = alreadySelectedItems.get(uniqueId);

                                // Rows that are already enabled keep their position. Removed rows
                                // are re-enabled at the next position, and unknown pictures get
                                // new rows. For example, with total 3, a re-enabled row gets 4 and
                                // a new one then gets 5.
                                if (setSelected) {
                                    if (alreadySelected != null) {
                                        if (alreadySelected.removedFromSelection > 0) {
                                            alreadySelected.removedFromSelection = 0;
                                            alreadySelected.positionInSelection = ++total;
                                            inSelDao.update(alreadySelected);
                                        }
                                    } else {
                                        // New rows are only collected here and written together by
                                        // insertAll after the loop.
                                        newSelectedItems.add(ItemInSelection.fromJsonObject(imageProperties,
                                                pictureSelection.callbackId, 1, ++total, context));
                                    }
                                } else if (alreadySelected != null) {
                                    alreadySelected.removedFromSelection = 1;
                                    inSelDao.update(alreadySelected);
                                }
                            }
                        } catch (JSONException e) {
                            String errorMessage = "Error selecting all pictures\n" + Log.getStackTraceString(e);
                            ThreadSafeRaven.capture(context, errorMessage);
                            // Throwing from inside runInTransaction ends the transaction without
                            // success, so the updates already made in the loop are rolled back.
                            // The exception then propagates out of the executor task.
                            throw new IllegalStateException("Stop Room Transaction");
                        }

                        // insertAll is skipped when nothing new was collected.
                        if (newSelectedItems.size() > 0) {
                            inSelDao.insertAll(newSelectedItems);
                        }
                    }
                });
            }
        });
    }

    /**
     * Works like setAllBucketPicturesSelected, but only on the imagesMap indices listed in
     * sectionImagesPositions. After a deselection it also renumbers the remaining enabled rows so
     * their positions have no gaps.
     */
    public void setAllRangePicturesSelected(final boolean setSelected, final List<JSONObject> imagesMap, final Activity context, final List<Integer> sectionImagesPositions) {
        if (imagesMap == null) {
            return;
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                redareaSuiteDatabase.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        int index, selectionSize, total, imagesMapSize, positionInSelectedImagesList, firstHoleIndex;
                        PictureSelection pictureSelection = pictureSelectionDao.getLast();

                        ItemInSelectionDao inSelDao = redareaSuiteDatabase.itemInSelectionDao();
                        // Keep track of all existing user selected images in the database
                        List<ItemInSelection> existingSelection = inSelDao.getFromSelection(pictureSelection.callbackId);
                        selectionSize = existingSelection.size();
                        Map<String, ItemInSelection> alreadySelectedItems = new HashMap<>(selectionSize);
                        // Holds the non-social rows that are still enabled. Rows deselected below
                        // are taken out, so what remains is the set to renumber.
                        Map<String, ItemInSelection> alreadyEnabledItems = new HashMap<>(selectionSize);
                        ItemInSelection selItem;
                        for (index = total = 0; index < selectionSize; index++) {
                            selItem = existingSelection.get(index);
                            if (selItem.removedFromSelection < 1) {
                                total = Math.max(total, selItem.positionInSelection);
                            }
                            if (selItem.social < 1) {
                                alreadySelectedItems.put(selItem.uniqueId, selItem);
                                if (selItem.removedFromSelection < 1) {
                                    alreadyEnabledItems.put(selItem.uniqueId, selItem);
                                }
                            }
                        }

                        // For each position in sectionImagesPositions, if the corresponding picture in imagesMap is
                        // not already in the selection, insert it. Or, if it was already selected but removed,
                        // just update the record marking it as not removedFromSelection anymore.
                        List<ItemInSelection> newSelection = new ArrayList<>();
                        try {
                            imagesMapSize = imagesMap.size();
                            for (index = 0; index < imagesMapSize; index++) {
                                JSONObject imageProperties = imagesMap.get(index);
                                // contains is a linear scan of sectionImagesPositions for each
                                // index, so the cost grows with the size of both lists.
                                if (imageProperties == null || !sectionImagesPositions.contains(index)) {
                                    continue;
                                }

                                String uniqueId = imageProperties.getString("uniqueId");
                                ItemInSelection alreadySelected = alreadySelectedItems.get(uniqueId);

                                // The select branch follows the same rules and position numbering
                                // as the bucket method.
                                if (setSelected) {
                                    if (alreadySelected != null) {
                                        if (alreadySelected.removedFromSelection > 0) {
                                            alreadySelected.removedFromSelection = 0;
                                            alreadySelected.positionInSelection = ++total;
                                            inSelDao.update(alreadySelected);
                                        }
                                    } else {
                                        newSelection.add(ItemInSelection.fromJsonObject(imageProperties,
                                                pictureSelection.callbackId, 1, ++total, context));
                                    }
                                } else if (alreadySelected != null) {
                                    alreadySelected.removedFromSelection = 1;
                                    inSelDao.update(alreadySelected);

                                    // no longer enabled, so it leaves a hole in the positions
                                    alreadyEnabledItems.remove(uniqueId);
                                }
                            }

                            // if some items have been removed, fix positions so there aren't any holes
                            if (!setSelected) {
                                // Social rows never enter alreadyEnabledItems, so renumbering
                                // ignores them and their positions stay as they are.
                                ItemInSelection[] stillSelected = alreadyEnabledItems.values().toArray(new ItemInSelection[0]);
                                // Sorts by ascending positionInSelection, so the gap search below
                                // can walk the positions in order.
                                Arrays.sort(stillSelected, new Comparator<ItemInSelection>() {
                                    @Override
                                    public int compare(ItemInSelection i1, ItemInSelection i2) {
                                        if (i1.positionInSelection < i2.positionInSelection) {
                                            return -1;
                                        } else if (i1.positionInSelection > i2.positionInSelection) {
                                            return 1;
                                        } else {
                                            return 0;
                                        }
                                    }
                                });
                                // firstHoleIndex is the index of the first row after a gap, or -1
                                // when positions run 1, 2, 3… with no gap.
                                firstHoleIndex = -1;
                                ItemInSelection previous = null;
                                // A first row above 1 is a hole at index 0, and a step of more
                                // than 1 between neighbours is a hole at the later row. Equal
                                // neighbouring positions differ by 0 and don't count as a hole.
                                for (index = 0; index < stillSelected.length; index++) {
                                    ItemInSelection item = stillSelected[index];
                                    if (previous != null) {
                                        if (item.positionInSelection - previous.positionInSelection > 1) {
                                            firstHoleIndex = index;
                                            break;
                                        }
                                    } else if (item.positionInSelection > 1) {
                                        firstHoleIndex = 0;
                                        break;
                                    }
                                    previous = item;
                                }
                                if (firstHoleIndex > -1) {
                                    // there is a mismatch between the position-in-selection-numbers and the actual distribution
                                    // of the selected items: some pictures have been deselected.
                                    // All 'positionsInSelection' from the first hole on are spread again, so the hole
                                    // between one and the next will be filled.
                                    if (firstHoleIndex > 0) {
                                        // Example: positions 1, 2, 4, 5 give firstHoleIndex 2 and
                                        // total 3, so 4 becomes 3 and 5 becomes 4.
                                        total = 1 + stillSelected[firstHoleIndex - 1].positionInSelection;
                                    } else {
                                        // The first remaining row isn't at position 1, so
                                        // numbering restarts from 1. For example, positions 2 and
                                        // 3 become 1 and 2.
                                        total = 1;
                                    }
                                    // Positions before the first hole are left untouched, no need setting them again
                                    for (positionInSelectedImagesList = firstHoleIndex; positionInSelectedImagesList < stillSelected.length; positionInSelectedImagesList++) {
                                        ItemInSelection item = stillSelected[positionInSelectedImagesList];
                                        item.positionInSelection = total++;
                                        inSelDao.update(item);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Same abort path as the bucket method: the throw below rolls back the
                            // flags and renumbering done so far.
                            String errorMessage = "Error selecting all pictures\n" + Log.getStackTraceString(e);
                            ThreadSafeRaven.capture(context, errorMessage);
                            throw new IllegalStateException("Stop Room Transaction");
                        }

                        // Only the select branch fills newSelection, and that branch skips
                        // renumbering, so the two never mix in one call.
                        if (newSelection.size() > 0) {
                            inSelDao.insertAll(newSelection);
                        }
                    }
                });
            }
        });
    }

    /**
     * In one transaction, calls removeAllEnabledItemsFromSelection for selItem's callbackId, then
     * inserts selItem when insertItem is true or updates it otherwise. A negative
     * enabledItemPositionInSelection is passed as 0; for example, -1 becomes 0.
     */
    public void setSinglePictureSelected(final ItemInSelection selItem, final boolean insertItem, final int enabledItemPositionInSelection) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                redareaSuiteDatabase.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        itemInSelectionDao.removeAllEnabledItemsFromSelection(selItem.callbackId, enabledItemPositionInSelection > -1 ? enabledItemPositionInSelection : 0);

                        if (insertItem) {
                            itemInSelectionDao.insert(selItem);
                        } else {
                            itemInSelectionDao.update(selItem);
                        }
                    }
                });
            }
        });
    }

    /**
     * A position of -1 or below removes all of callbackId's items. Any other value is passed to
     * removeItemFromSelection plus one, so 0 becomes 1. selItem is then inserted in the same
     * transaction, so the removal and the insert are committed together or not at all.
     */
    void updateMutualExclusiveSelection(final int itemInSelectionPosition, final String callbackId, final ItemInSelection selItem) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                redareaSuiteDatabase.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        if (itemInSelectionPosition > -1) {
                            itemInSelectionDao.removeItemFromSelection(callbackId, itemInSelectionPosition + 1);
                        } else {
                            itemInSelectionDao.removeAllItemsFromSelection(callbackId);
                        }
                        itemInSelectionDao.insert(selItem);
                    }
                });
            }
        });
    }

    /**
     * Queued on the write thread, so it runs only after any insert of the same row that was queued
     * earlier.
     */
    public void updateSelectionItem(final ItemInSelection selItem) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                itemInSelectionDao.update(selItem);
            }
        });
    }
}
