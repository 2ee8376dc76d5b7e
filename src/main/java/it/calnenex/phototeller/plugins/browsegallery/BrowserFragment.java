/*
 * Base fragment for the gallery picker screens: it picks thumbnail sizes, locks the screen
 * orientation and builds a view whose header, subheader and continue button follow the current
 * picture selection. Every view id, string, dimension, layout and theme attribute is looked up by
 * name at run time with Resources.getIdentifier in the app's package. In onCreateView a
 * MediatorLiveData merges the selection, its selected-item count and, when replacing, the item
 * being replaced into one snapshot, and a single observer turns each snapshot into texts and
 * button state. Subclasses supply the grid adapter, configureView, onConfirmClick and a class tag.
 */
package it.calnenex.phototeller.plugins.browsegallery;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rilixtech.materialfancybutton.MaterialFancyButton;

import io.sentry.event.Event;

import it.calnenex.phototeller.plugins.browsegallery.com.example.android.displayingbitmaps.util.ThreadSafeRaven;
import it.calnenex.phototeller.plugins.data.entity.ItemInSelection;
import it.calnenex.phototeller.plugins.data.entity.PictureSelection;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base fragment for the gallery browser screens. It sets up the selection header texts, the
 * continue button state and the social channel buttons, driven by the current picture selection.
 */
public abstract class BrowserFragment extends Fragment {

    protected int finalSquareThumbSize;
    /**
     * Thumbnail size in pixels, set in onCreate from a dimen resource chosen by subclass type, or
     * from a dp fallback when that lookup yields 0.
     */
    protected int mImageThumbSize;
    /**
     * Thumbnail spacing in pixels, filled the same way as mImageThumbSize.
     */
    protected int mImageThumbSpacing;
    /**
     * Cache of the host activity, filled lazily by getParentActivity.
     */
    protected BrowserActivity parentActivity;

    /**
     * Casts getActivity() to BrowserActivity on first use and caches it once it is non-null.
     * Before the fragment is attached it returns null and retries on the next call. A host that is
     * not a BrowserActivity throws ClassCastException here.
     */
    protected BrowserActivity getParentActivity() {
        if (parentActivity == null) {
            parentActivity = (BrowserActivity) getActivity();
        }

        return parentActivity;
    }

    /**
     * Hands the back button to the activity's own back handling, and does nothing while the
     * fragment is detached.
     */
    protected void onBackBtnClick() {
        BrowserActivity parentActivity = getParentActivity();
        if (parentActivity != null) {
            parentActivity.onBackPressed();
        }
    }

    protected abstract void onTerminateEmptySelectionData();

    /**
     * Resolves a dimen by name and returns it in pixels. A name that is not found gives id 0, and
     * getDimensionPixelSize then throws NotFoundException, which is caught and leaves value at 0.
     * A real size of 0 is treated the same way as a missing one.
     */
    private int getDimensionResource(String resourceName) {
        BrowserActivity activity = getParentActivity();
        String packageName = activity.getPackageName();
        Resources resources = this.getResources();
        if (resources == null) {
            resources = activity.getResources();
        }
        int resId = resources.getIdentifier(resourceName, "dimen", packageName);

        int value = 0;
        try {
            value = resources.getDimensionPixelSize(resId);
        } catch (Resources.NotFoundException ex) {
            // handled below through the fallback size
        }

        // Any zero result is reported to ThreadSafeRaven and replaced by a dp fallback, so callers
        // never get 0 back.
        if (value == 0) {
            String activityPackage = null;
            String callingPackage = null;
            ThreadSafeRaven.capture(activity, new Exception("Failed to get resource " + resourceName + " - packageName: " + packageName + " - activityPackage:" + activityPackage + " - callingPackage: " + callingPackage));

            // Only the exact name image_thumbnail_size falls back to 144dp, and every other name,
            // including image_thumbnail_moments_size, gets 10dp. On a screen with density 2.0 that
            // is 288 px and 20 px.
            value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, "image_thumbnail_size".equals(resourceName) ? 144 : 10, resources.getDisplayMetrics());
        }

        return value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bucket screens read the moments dimensions, and every other subclass reads the plain
        // thumbnail ones.
        if (this instanceof BucketBrowserFragment) {
            mImageThumbSize = this.getDimensionResource("image_thumbnail_moments_size");
            mImageThumbSpacing = this.getDimensionResource("image_thumbnail_moments_spacing");
        } else {

            mImageThumbSize = this.getDimensionResource("image_thumbnail_size");
            mImageThumbSpacing = this.getDimensionResource("image_thumbnail_spacing");
        }

        // The static start orientation is matched on the substring landscape anywhere in it. A
        // null value or any other value locks the activity to sensor portrait, and this runs on
        // every onCreate.
        String startOrientation = BrowserActivity.startOrientation;
        if (startOrientation != null && startOrientation.indexOf("landscape") > -1) {
            getParentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getParentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Grid adapter base. It reports no items until a column count is set, and it hands out one
     * shared layout-params object whose height follows setItemHeight. Its Glide listener reports
     * image load failures.
     */
    protected abstract class BrowserImagesAdapter extends BaseAdapter {
        /**
         * A value of 0 means the columns are not measured yet, which makes getCount return 0.
         */
        private int mNumColumns = 0;
        protected final Context mContext;
        protected int mItemHeight = 0;
        /**
         * Shared by the grid cells; it starts as MATCH_PARENT in both directions and is rebuilt
         * when the item height changes.
         */
        protected FrameLayout.LayoutParams mImageViewLayoutParams;
        /**
         * Both callbacks return false, so Glide still goes on with its own handling of the target
         * after this listener has run.
         */
        protected RequestListener<Drawable> glideRequestListener = new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Derives a readable path: File gives getPath(), a String is used as is, any other
                // model gives toString(), and null gives a placeholder.
                String imagePath = model != null ? (model instanceof File ? ((File) model).getPath() : model instanceof String ? (String) model : model.toString()) : "UNAVAILABLE_IMAGE_PATH";
                String message = "Failed to load image with file  " + imagePath + " - isFirstResource? " + isFirstResource;
                System.out.println(message);
                if (e != null) {
                    e.printStackTrace();
                }
                Map<String, Object> errorParams = new HashMap<>();
                errorParams.put("isFirstResource", isFirstResource);
                errorParams.put("filePath", imagePath);
                String stackTrace = e != null ? Log.getStackTraceString(e) : "UNKNOWN DECODING BITMAP PROBLEM";

                errorParams.put("errorTrace", stackTrace);
                errorParams.put("originalMessage", e != null ? e.getMessage() : null);
                boolean fileNotFoundException = false;
                boolean couldNotCreateSeekableChannel = false;
                if (e != null) {
                    // Each root cause is stored under its own key numbered from 1, such as
                    // rootCauses1 and rootCauses2. An empty or null list is stored once under
                    // rootCauses as EMPTY.
                    List<Throwable> rootCauses = e.getRootCauses();
                    if (rootCauses != null && rootCauses.size() > 0) {
                        for (int i = 0; i < rootCauses.size(); i++) {
                            Throwable rootCause = rootCauses.get(i);
                            String causeMessage = rootCause.getMessage();
                            // The memory-mapping text is matched without regard to case, but
                            // setDataSource failed must match case exactly. Either one marks the
                            // file as media that could not be opened.
                            if (causeMessage != null && (causeMessage.toLowerCase().contains("file unsuitable for memory mapping") || causeMessage.contains("setDataSource failed"))) {
                                couldNotCreateSeekableChannel = true;
                            }
                            errorParams.put("rootCauses" + (i + 1), rootCause == null ? "EMPTY CAUSE" : causeMessage + "\n" + Log.getStackTraceString(rootCause));
                        }
                    } else {
                        errorParams.put("rootCauses", "EMPTY");
                    }
                }

                String eMessage = e != null ? e.getMessage() : "UNKNOWN DECODING BITMAP PROBLEM";
                // A message containing FileNotFoundException, or a stack trace containing Failed
                // LoadPath, counts as a missing file. When e is null both texts are placeholders,
                // so neither flag is set and the failure is reported.
                fileNotFoundException = (eMessage.contains("FileNotFoundException") || (stackTrace != null && stackTrace.contains("Failed LoadPath")));

                // Missing files and unreadable media are expected; only report the other failures
                if (!fileNotFoundException && !couldNotCreateSeekableChannel) {
                    // The tag starts as GenericException, becomes IOException if the message
                    // mentions it, and is overridden by glideFailedToLoadResource when the message
                    // starts with Failed to load resource. In that case the message is also
                    // replaced by a fixed text, while every other message gets the adapter prefix.
                    String messageErrorType = "GenericException";
                    if (eMessage.contains("IOException")) {
                        messageErrorType = "IOException";
                    }

                    if (eMessage.startsWith("Failed to load resource")) {
                        messageErrorType = "glideFailedToLoadResource";
                        eMessage = "Android Glide - failed to load resource";
                    } else {
                        eMessage = "BrowserFragment.BrowserImagesAdapter - image onLoadFailed with multiple rootCauses - exception: " + eMessage;
                    }

                    List<String> tags = Arrays.asList("BrowserFragment.BrowserImagesAdapter.onLoadFailed", messageErrorType);

                    // Sent as a WARNING with the collected parameters and two tags: the callback
                    // name and the error type.
                    ThreadSafeRaven.capture(getParentActivity(), eMessage, Event.Level.WARNING, errorParams, tags);
                }

                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Returning false leaves Glide to deliver the loaded resource to the target as
                // usual.
                return false;
            }
        };


        public BrowserImagesAdapter(Context context) {
            super();
            mContext = context;
            // Until setItemHeight is called, cells fill their parent in both directions.
            mImageViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            // If columns have yet to be determined, return no items
            if (getNumColumns() == 0) {
                return 0;
            }

            // Items come from the subclass only after the column count is known.
            return getItemsCount();
        }

        protected abstract int getItemsCount();

        /**
         * Any value other than 0 lets getCount report the subclass's items, but the adapter is not
         * refreshed here.
         */
        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }

        /**
         * Sets the item height and refreshes the item layout params when it changes.
         *
         * @param height the new item height
         */
        public void setItemHeight(int height) {
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            // Width still fills the cell and height is the given pixel value, and
            // notifyDataSetChanged makes the grid rebind its cells with the new params.
            mImageViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mItemHeight);
            notifyDataSetChanged();
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the positions themselves, as getItemId shows, and the adapter reports them
            // as stable.
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Called last in onCreateView with the inflated root, after all base listeners and fonts are
     * set, so a subclass can build its grid there and override any of them.
     */
    abstract void configureView(final View v);



    /**
     * Runs when the enabled confirm button is clicked.
     */
    protected abstract void onConfirmClick(View view);

    /**
     * Snapshot merged from three live sources. A totalItemsCount of -1 means the count has not
     * arrived yet, and the view observer ignores the snapshot until it is 0 or more.
     */
    private class ObservableFragmentData {
        private PictureSelection currentSelection;
        private int totalItemsCount = -1;
        private ItemInSelection imageToReplaceItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final BrowserActivity parentActivity = getParentActivity();
        final Resources resources = parentActivity.getResources();
        final String packageName = parentActivity.getPackageName();
        // Bucket screens inflate image_grid_bucket_fragment, and every other subclass inflates
        // image_grid_fragment.
        int viewLayoutId = this instanceof BucketBrowserFragment ? resources.getIdentifier("image_grid_bucket_fragment", "layout", packageName) : resources.getIdentifier("image_grid_fragment", "layout", packageName);

        final View rootView = inflater.inflate(viewLayoutId, container, false);

        // Created per view, so its sources are only active while the observer below, bound to this
        // view's lifecycle, is active.
        final MediatorLiveData<ObservableFragmentData> fragmentLiveData = new MediatorLiveData<>();
        int headerLayoutId = resources.getIdentifier("grid_header", "id", packageName);
        final TextView mainBar = rootView.findViewById(headerLayoutId);

        // For each selection update, builds a fresh snapshot that holds the new selection and
        // copies the count and the replaced item from the previous snapshot. The callbackId of the
        // previous selection decides whether new subscriptions are needed.
        fragmentLiveData.addSource(parentActivity.getPictureSelectionViewModel().getPictureSelectionData(), new Observer<PictureSelection>() {
            @Override
            public void onChanged(PictureSelection pictureSelection) {
                ObservableFragmentData currentObservableFragmentData = fragmentLiveData.getValue();


                String oldCallbackId = null;
                ObservableFragmentData lastFragmentData = new ObservableFragmentData();
                lastFragmentData.currentSelection = pictureSelection;
                if (currentObservableFragmentData != null) {
                    lastFragmentData.totalItemsCount = currentObservableFragmentData.totalItemsCount;
                    lastFragmentData.imageToReplaceItem = currentObservableFragmentData.imageToReplaceItem;
                    if (currentObservableFragmentData.currentSelection != null) {
                        oldCallbackId = currentObservableFragmentData.currentSelection.callbackId;
                    }
                }
                // Subscribe to the count and the replaced item only when the selection changes
                if (pictureSelection != null && pictureSelection.callbackId != null && !pictureSelection.callbackId.equals(oldCallbackId)) {
                    // The count observer only replaces totalItemsCount and copies the other two
                    // fields from the latest snapshot.
                    fragmentLiveData.addSource(parentActivity.getPictureSelectionViewModel().getSelectedItemsCount(pictureSelection.callbackId), new Observer<Integer>() {
                        @Override
                        public void onChanged(Integer totalItemsCount) {
                            ObservableFragmentData currentObservableFragmentData = fragmentLiveData.getValue();
                            ObservableFragmentData lastFragmentData = new ObservableFragmentData();
                            lastFragmentData.totalItemsCount = totalItemsCount;
                            if (currentObservableFragmentData != null) {
                                lastFragmentData.imageToReplaceItem = currentObservableFragmentData.imageToReplaceItem;
                                lastFragmentData.currentSelection = currentObservableFragmentData.currentSelection;
                            }

                            fragmentLiveData.setValue(lastFragmentData);
                        }
                    });
                    // Only when an image is being replaced. The view model is asked with
                    // imageToReplaceIndex + 1 and 0, so index 0 asks for position 1.
                    if (pictureSelection.imageToReplaceIndex > -1) {
                        fragmentLiveData.addSource(parentActivity.getPictureSelectionViewModel().getItemByPositionLive(pictureSelection.callbackId, pictureSelection.imageToReplaceIndex + 1, 0), new Observer<ItemInSelection>() {
                            @Override
                            public void onChanged(ItemInSelection itemInSelection) {
                                ObservableFragmentData currentObservableFragmentData = fragmentLiveData.getValue();
                                ObservableFragmentData lastFragmentData = new ObservableFragmentData();
                                lastFragmentData.imageToReplaceItem = itemInSelection;
                                if (currentObservableFragmentData != null) {
                                    lastFragmentData.currentSelection = currentObservableFragmentData.currentSelection;
                                    lastFragmentData.totalItemsCount = currentObservableFragmentData.totalItemsCount;
                                }

                                fragmentLiveData.setValue(lastFragmentData);
                            }
                        });
                    }
                }

                // Posted after any new sources are added, so the snapshot carries the new
                // selection even before its count arrives.
                fragmentLiveData.setValue(lastFragmentData);
            }
        });

        // The lifecycle owner is this view's, so the observer goes with the view it draws into.
        fragmentLiveData.observe(getViewLifecycleOwner(), new Observer<ObservableFragmentData>() {
            @Override
            public void onChanged(ObservableFragmentData observableFragmentData) {
                // Nothing is drawn until the count is known and the selection has a callbackId.
                if (observableFragmentData != null && observableFragmentData.totalItemsCount >= 0 && observableFragmentData.currentSelection != null && observableFragmentData.currentSelection.callbackId != null) {
                    PictureSelection pictureSelection = observableFragmentData.currentSelection;
                    int minItems = pictureSelection.minItems;
                    int maxItems = pictureSelection.maxItems;

                    int totalItemsCount = observableFragmentData.totalItemsCount;

                    boolean enableContinueBtn = false;
                    String forceEvenOdd = pictureSelection.forceEvenOdd;
                    boolean isReplacingImage = pictureSelection.imageToReplaceIndex > -1;

                    // Default texts, used when no branch below picks others. The three counters
                    // stay 0 outside the multiplier branch.
                    String stringResourceName = "photobook_header_init";
                    String stringButtonName = "button_continue";
                    String subheaderStringName = "photobook_subheader_init";
                    int totalItemsToRemove = 0;
                    int totalItemsToGift = 0;
                    int totalAfterPlus = 0;

                    if (isReplacingImage) {
                        // Replacing a single image: continue only when the current item is not a social one
                        stringResourceName = "image_to_replace_title";
                        subheaderStringName = "image_to_replace_title";
                        // A null item means it has not been loaded yet, which keeps the button
                        // disabled.
                        enableContinueBtn = observableFragmentData.imageToReplaceItem != null && observableFragmentData.imageToReplaceItem.social < 1;
                    } else {
                        // Example with multiplier 4 and 10 items: rest 2, remove 2, gift 2, and
                        // totalAfterPlus (10 / 4 = 2, plus 1) * 4 = 12, with the next_bracket
                        // header. With 8 items rest is 0, gift 0, 8 after plus, and the full
                        // header. With 0 items totalAfterPlus is the multiplier itself, 4.
                        if (pictureSelection.multiplier > 0) {
                            int rest = totalItemsCount % pictureSelection.multiplier;
                            totalItemsToRemove = rest;
                            totalItemsToGift = rest > 0 ? pictureSelection.multiplier - rest : 0;
                            totalAfterPlus = totalItemsCount > 0 ? (((int) Math.floor(totalItemsCount / pictureSelection.multiplier)) + (rest > 0 ? 1 : 0)) * pictureSelection.multiplier : pictureSelection.multiplier;


                            subheaderStringName = "multiplier_subheader";
                            stringResourceName = rest > 0 ? "multiplier_header_next_bracket" : "multiplier_header_full";
                        } else if ("calnenex_photoPrint".equals(pictureSelection.projectType) && minItems < 2 && maxItems == 0) {
                            stringResourceName = "photoprint_header";
                            subheaderStringName = "photoprint_subheader";
                        } else if ("mediaclip_gifting".equals(pictureSelection.projectType) && (minItems == maxItems || pictureSelection.isPoster > 0)) {
                            if (pictureSelection.isPoster > 0) {
                                stringResourceName = "poster_header";
                                subheaderStringName = "poster_subheader";
                            } else {
                                stringResourceName = totalItemsCount < minItems ? "gifting_header_init" : "gifting_header_over_min";
                                subheaderStringName = totalItemsCount < minItems ? "gifting_subheader_init" : "gifting_subheader_over_min";
                            }
                        } else {
                            if (totalItemsCount > 0) {
                                if (totalItemsCount >= minItems) {
                                    stringResourceName = "photobook_header_over_min";
                                    // With P an odd count switches to the add_1 header and button,
                                    // and with D an even count does; for example P with 21 items
                                    // or D with 20.
                                    if (("P".equals(forceEvenOdd) && totalItemsCount % 2 > 0) || ("D".equals(forceEvenOdd) && totalItemsCount % 2 < 1)) {
                                        stringResourceName = "photobook_header_add_1";
                                        stringButtonName = "button_continue_add_1";
                                    }
                                    subheaderStringName = "photobook_subheader_over_min";
                                } else {
                                    stringResourceName = "photobook_header_under_min";
                                    subheaderStringName = "photobook_subheader_under_min";
                                    stringButtonName = "button_under_min";
                                }
                            } else {
                                // With no items the init header stays, but the button shows the
                                // under-min text.
                                stringButtonName = "button_under_min";
                            }
                        }


                        // The count must be at least 1 and at least minItems, and at most maxItems
                        // unless maxItems is 0. For example, with min 20 and max 100, only 20 to
                        // 100 enables the button, and with min 0 one item is still needed.
                        enableContinueBtn = totalItemsCount > 0 && totalItemsCount >= minItems && (maxItems == 0 || (maxItems > 0 && totalItemsCount <= maxItems));

                        // With a multiplier the selection must fill complete brackets
                        if (enableContinueBtn && pictureSelection.multiplier > 0) {
                            // Example with multiplier 4: 10 items leave a rest of 2 and stay
                            // disabled even inside the min and max limits, while 12 items enable
                            // the button.
                            enableContinueBtn = totalItemsToRemove == 0;
                        }
                    }


                    int diff;

                    // Negative once the count passes minItems, for example min 20 with 25 items
                    // gives -5.
                    diff = minItems - totalItemsCount;
                    int stringId = resources.getIdentifier(stringResourceName, "string", packageName);
                    int subheaderStringId = resources.getIdentifier(subheaderStringName, "string", packageName);
                    int buttonStringId = resources.getIdentifier(stringButtonName, "string", packageName);


                    // All three texts get the same six format arguments in the same order: count,
                    // min, max, diff, gift and totalAfterPlus. Any string can refer to any of them
                    // by position 1 to 6.
                    String displayedText = resources.getString(stringId,
                            totalItemsCount,
                            minItems,
                            maxItems,
                            diff,
                            totalItemsToGift,
                            totalAfterPlus
                    );

                    String subheaderText = resources.getString(subheaderStringId,
                            totalItemsCount,
                            minItems,
                            maxItems,
                            diff,
                            totalItemsToGift,
                            totalAfterPlus
                    );

                    String buttonText = resources.getString(buttonStringId,
                            totalItemsCount,
                            minItems,
                            maxItems,
                            diff,
                            totalItemsToGift,
                            totalAfterPlus
                    );


                    String orientation = pictureSelection.orientation;
                    // For a landscape selection the main bar shows the subheader text instead of
                    // the header.
                    if (orientation != null && orientation.indexOf("landscape") > -1) {
                        displayedText = subheaderText;
                    }

                    TypedArray a;
                    Resources.Theme theme = parentActivity.getTheme();

                    int confirmBtnLayoutId = resources.getIdentifier("confirmBtn", "id", packageName);
                    RelativeLayout confirmBtn = rootView.findViewById(confirmBtnLayoutId);

                    int confirmBtnAttr = resources.getIdentifier("confirmBtnDisabledColor", "attr", packageName);
                    a = theme.obtainStyledAttributes(new int[]{confirmBtnAttr});
                    a.getColor(0, 0);
                    a.recycle();

                    int btnTextLayoutId = resources.getIdentifier("btnContinueText", "id", packageName);
                    TextView btnContinueText = rootView.findViewById(btnTextLayoutId);
                    int msgLayoutId = resources.getIdentifier("portraitSelectionText", "id", packageName);
                    TextView msgPortraitConfirmText = rootView.findViewById(msgLayoutId);

                    mainBar.setText(displayedText);

                    msgPortraitConfirmText.setText(subheaderText);

                    String enabledAttr = enableContinueBtn ? "galleryContinueBtnEnabledDrawable" : "galleryContinueBtnDisabledDrawable";
                    String colorAttr = enableContinueBtn ? "confirmBtnTextColor" : "confirmBtnTextDisabledColor";

                    // Both attributes are read from one TypedArray: index 0 is the background
                    // drawable id and index 1 the text color, following array order, with 0 as the
                    // default for each.
                    a = theme.obtainStyledAttributes(new int[] {resources.getIdentifier(enabledAttr, "attr", packageName), resources.getIdentifier(colorAttr, "attr", packageName)});

                    int backgroundId = a.getResourceId(0, 0);
                    int textColor = a.getColor(1, 0);
                    a.recycle();
                    confirmBtn.setBackground(resources.getDrawable(backgroundId));
                    btnContinueText.setTextColor(textColor);

                    btnContinueText.setText(buttonText);


                    int continueBtnLayoutId = resources.getIdentifier("btnContinueIcon", "id", packageName);
                    MaterialFancyButton btnContinueIcon = rootView.findViewById(continueBtnLayoutId);
                    // The icon, the click state and the enabled state are toggled together, and
                    // the continue bar's touch listener reads confirmBtn.isEnabled().
                    btnContinueIcon.setEnabled(enableContinueBtn);
                    confirmBtn.setClickable(enableContinueBtn);
                    confirmBtn.setEnabled(enableContinueBtn);
                }
            }
        });

        // This observer is tied to the fragment view's lifecycle and handles only channel visibility
        // and the portrait bar font.
        parentActivity.getPictureSelectionViewModel().getPictureSelectionData().observe(getViewLifecycleOwner(), new Observer<PictureSelection>() {
            @Override
            public void onChanged(PictureSelection pictureSelection) {
                // A showCalnenexChannel value above 0 shows the Calnenex container, and 0 or less
                // hides it.
                int showCalnenexBtn = pictureSelection.showCalnenexChannel;
                int calnenexBtnContainerLayoutId = resources.getIdentifier("calnenexBtnContainer", "id", packageName);
                RelativeLayout calnenexBtnContainer = rootView.findViewById(calnenexBtnContainerLayoutId);
                calnenexBtnContainer.setVisibility(showCalnenexBtn > 0 ? View.VISIBLE : View.GONE);
                String orientation = pictureSelection.orientation;

                int themeStringResId = resources.getIdentifier("redareasuite_theme", "string", packageName);
                resources.getString(themeStringResId);

                // A selection with no orientation, or one without landscape in it, shows the
                // portrait bar. Its text font is the theme's portraitTextFont, loaded from the
                // www/fonts/ asset folder.
                if (orientation == null || orientation.indexOf("landscape") < 0) {

                    int portraitBarLayoutId = resources.getIdentifier("portraitBar", "id", packageName);
                    ViewGroup portraitSelectionBar = rootView.findViewById(portraitBarLayoutId);
                    portraitSelectionBar.setVisibility(View.VISIBLE);
                    int portraitTextLayoutId = resources.getIdentifier("portraitSelectionText", "id", packageName);
                    TextView msgPortraitConfirmText = rootView.findViewById(portraitTextLayoutId);
                    TypedValue typedValue = new TypedValue();
                    int portraitFont = resources.getIdentifier("portraitTextFont", "attr", packageName);
                    boolean found = parentActivity.getTheme().resolveAttribute(portraitFont, typedValue, true);
                    String fontName = found ? typedValue.string.toString() : null;
                    Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "www/fonts/" + fontName);
                    msgPortraitConfirmText.setTypeface(typeface);
                }
            }
        });

        // The header font comes from the theme's selectionTextsFont, read once when the view is
        // created rather than on each selection update.
        Resources.Theme theme = parentActivity.getTheme();
        int fontResId = resources.getIdentifier("selectionTextsFont", "attr", packageName);
        TypedValue typedValue = new TypedValue();
        boolean found = theme.resolveAttribute(fontResId, typedValue, true);
        String themefontname = found ? typedValue.string.toString() : null;
        Typeface typefaceHeader = Typeface.createFromAsset(getActivity().getAssets(), "www/fonts/" + themefontname);
        mainBar.setTypeface(typefaceHeader);

        RelativeLayout confirmBtn = rootView.findViewById(resources.getIdentifier("confirmBtn", "id", packageName));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClick(v);
            }
        });

        LinearLayout continueBar = rootView.findViewById(resources.getIdentifier("continueBar", "id", packageName));
        // Swallow touches on the bar while the confirm button is disabled
        continueBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true, consuming the touch, while the confirm button is disabled, and
                // false otherwise so normal handling continues.
                return !confirmBtn.isEnabled();
            }
        });

        MaterialFancyButton backBtn = rootView.findViewById(resources.getIdentifier("backBtn", "id", packageName));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackBtnClick();
            }
        });

        // Parallel arrays: index i pairs a button name with its container name, and the loop below
        // resolves both ids for each index.
        String[] socialBtnNames = new String[]{"calnenexBtn", "facebookBtn", "googleplusBtn"};
        String[] socialBtnContainerNames = new String[]{"calnenexBtnContainer", "facebookBtnContainer", "googleBtnContainer"};
        int[] socialBtnIds = new int[3];
        int[] socialBtnContainerIds = new int[3];

        final View.OnClickListener socialBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's tag is read as the callbackId sent back with the result.
                String callbackId = (String) v.getTag();
                BrowserActivity parentActivity = getParentActivity();
                try {
                    // The activity is finished only when sendActivityResult returns true, and any
                    // exception is printed and reported while the screen stays open.
                    boolean done = parentActivity.sendActivityResult(Activity.RESULT_OK, true, callbackId, parentActivity.getSelectedItemsCount());

                    if (done) {
                        parentActivity.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ThreadSafeRaven.capture(parentActivity, e);
                }
            }
        };

        for (int i = 0; i < socialBtnNames.length; i++) {
            socialBtnIds[i] = resources.getIdentifier(socialBtnNames[i], "id", packageName);
            final MaterialFancyButton finalSocialBtn = rootView.findViewById(socialBtnIds[i]);
            finalSocialBtn.setOnClickListener(socialBtnClickListener);

            socialBtnContainerIds[i] = resources.getIdentifier(socialBtnContainerNames[i], "id", packageName);
            RelativeLayout socialBtnContainer = rootView.findViewById(socialBtnContainerIds[i]);
            // A tap anywhere on the container is forwarded to its button, so the button's own tag
            // and listener handle it.
            socialBtnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalSocialBtn.performClick();
                }
            });
        }

        int continueTextLayoutId = resources.getIdentifier("btnContinueText", "id", packageName);
        TextView continueText = rootView.findViewById(continueTextLayoutId);

        // The continue text always uses this fixed asset font, whatever the theme says.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "www/fonts/brandon_bold-webfont.ttf");
        continueText.setTypeface(typeface);


        // Runs after all base wiring, so subclass changes made here take effect over the defaults.
        configureView(rootView);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds nothing to the saved state, so the texts and buttons are rebuilt from the view
        // model when the view is created again.
        super.onSaveInstanceState(outState);
    }

    /**
     * Each subclass supplies its own tag string.
     */
    protected abstract String getClassTag();

}
