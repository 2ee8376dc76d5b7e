/*
 * Shows one grid cell per MediaStore image bucket, with a cover thumbnail and a title carrying
 * that bucket's image count; tapping a cell opens BucketBrowserActivity for the bucket under
 * request code BUCKET_BROWSER. When that activity replies RESULT_OK, the fragment makes sure the
 * parent activity holds both a current PictureSelection and a non-negative selected count, loading
 * whichever is missing once from the view model's LiveData. It then asks the parent to send the
 * result and finishes it only if sending succeeded. A RESULT_CANCELED reply flagged with emptyData
 * makes the parent terminate the empty selection instead. The column count and square cell size
 * are computed once from the measured grid width, and the adapter puts numColumns thin spacer
 * cells ahead of the buckets.
 */
package it.calnenex.phototeller.plugins.browsegallery;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.felipecsl.abslistviewhelper.library.AbsListViewHelper;

import it.calnenex.phototeller.plugins.browsegallery.com.example.android.common.logger.Log;
import it.calnenex.phototeller.plugins.browsegallery.com.example.android.displayingbitmaps.util.Utils;
import it.calnenex.phototeller.plugins.data.entity.PictureSelection;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryBrowserFragment extends BrowserFragment implements
        AbsListView.OnItemClickListener {

    /**
     * Request code passed when launching BucketBrowserActivity from onItemClick and matched again
     * in onActivityResult. Both places must use the same value.
     */
    static final int BUCKET_BROWSER = 1;

    /**
     * Always a DiskImageAdapter, which onItemClick relies on when it casts. It is created in
     * onCreate, before configureView and onResume touch it.
     */
    private BrowserImagesAdapter mAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter queries MediaStore in its constructor, so the bucket list is fixed when the
        // fragment is created. Images added later do not appear until the fragment is built again.
        mAdapter = new DiskImageAdapter(getActivity());
    }

    @Override
    protected void onConfirmClick(View v) {
        System.out.println("[RedareaGalleryActivity] - GalleryBrowserFragment.java CONTINUEBTN PRESSED");

        BrowserActivity parentActivity = getParentActivity();
        // The activity is finished only if the result was actually sent.
        if(parentActivity.sendActivityResult(Activity.RESULT_OK, true, "", parentActivity.getSelectedItemsCount())){
            parentActivity.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only redraws the existing cells. The MediaStore query is not repeated, because the
        // bucket lists are filled once in the adapter's constructor.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onTerminateEmptySelectionData(){
        getParentActivity().terminateEmptySelectionData();
    }

    /**
     * Configures the grid view and the width of the confirm button container.
     */
    @Override
    void configureView(final View v){
        BrowserActivity parentActivity = getParentActivity();
        final Resources resources = parentActivity.getResources();
        final String packageName = parentActivity.getPackageName();
        // View ids are looked up by resource name at run time, so the layout must define gridView,
        // gridFooter and confirmBtnContainer. getIdentifier returns 0 for an unknown name, and
        // then no view is found.
        final GridView mGridView = v.findViewById(resources.getIdentifier("gridView", "id", packageName));
        mGridView.setAdapter(mAdapter);
        new AbsListViewHelper(mGridView).setFooterView(v.findViewById(resources.getIdentifier("gridFooter", "id", packageName)));

        /**
         * This listener is used to get the final width of the GridView and then calculate the
         * number of columns and the width of each column. The column width is used to set the height
         * of each view so we get square thumbnails.
         */
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed only after a positive column count is stored. A
                        // pass with zero grid width leaves numColumns at 0, and the listener stays
                        // registered to retry on the next layout.
                        if (mAdapter.getNumColumns() == 0) {
                            final Resources r = getResources();
                            Configuration conf = r.getConfiguration();
                            // Integer division already truncates, so Math.floor changes nothing
                            // here. Example: a grid 1080 px wide, with 200 px thumbnails and 10 px
                            // spacing, gives 1080 / 210 = 5 columns. This default is overridden in
                            // landscape whenever the landscape calculation yields at least one
                            // column.
                            int numColumns = (int) Math.floor(
                                    mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));

                            int columnWidth;
                            int inputWidth;

                            if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                int availableSpace;

                                int headerSize;

                                int sizeDp = conf.screenHeightDp;

                                // Converts the header size and the spacing from pixels to dp, so
                                // they can be subtracted from screenHeightDp. Example: a 400 dp
                                // screen height, a 56 dp header and 4 dp spacing leave 400 - 56 -
                                // 8 = 336 dp.
                                headerSize = (int) (r.getDimension(r.getIdentifier("social_header_size", "dimen", packageName)) / r.getDisplayMetrics().density);

                                availableSpace = sizeDp - headerSize - 2*(int) (r.getDimension(resources.getIdentifier("image_thumbnail_spacing", "dimen", packageName)) / r.getDisplayMetrics().density);

                                // Half the available height, converted back to pixels, so two rows
                                // of thumbnails fit vertically. Example: 336 / 2 = 168 dp, which
                                // is 336 px at density 2.
                                columnWidth = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, availableSpace / 2,
                                        r.getDisplayMetrics());

                                inputWidth = columnWidth + mImageThumbSpacing;

                                // Number of columns of that width, plus spacing, that fit across
                                // the grid. Example: a 1600 px grid with 8 px spacing gives
                                // inputWidth 344, which fits 4 columns.
                                int landscapeColumns = (int) Math.floor(
                                        mGridView.getWidth() / inputWidth);

                                if (landscapeColumns > 0) {
                                    // Continuing the example: fittedWidth = 1600 / 4 - 8 = 392,
                                    // and excludeArea = 672 - 392 = 280. Because 280 < 336, and
                                    // 336 - 280 = 56 is below 336 / 4 * 3 = 252, a fifth column is
                                    // added. Note that columnWidth / 4 is integer division before
                                    // the multiplication.
                                    int fittedWidth = (mGridView.getWidth() / landscapeColumns) - mImageThumbSpacing;
                                    int excludeArea;
                                    excludeArea = (int) TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, availableSpace,
                                            r.getDisplayMetrics()) - fittedWidth;
                                    // add one more column when the trimmed area is small enough
                                    if (excludeArea < columnWidth
                                            && columnWidth - excludeArea < Math.floor(columnWidth / 4 * 3)) {
                                        numColumns = landscapeColumns + 1;
                                    } else {
                                        numColumns = landscapeColumns;
                                    }
                                }
                            }
                            if (numColumns > 0) {
                                // The column width is recomputed from the final count so the cells
                                // fill the grid exactly. Example: 1600 / 5 - 8 = 312 px. The same
                                // value becomes the item height, which keeps the thumbnails
                                // square.
                                columnWidth = (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                                // A non-zero column count stops later passes of this listener at
                                // the guard above. It also shifts every adapter position by one
                                // row of spacer cells.
                                mAdapter.setNumColumns(numColumns);
                                mAdapter.setItemHeight(columnWidth);
                                mGridView.setColumnWidth(columnWidth);
                                finalSquareThumbSize = columnWidth;
                                if ((parentActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                                    Log.d(getClassTag(), "onCreateView - numColumns set to " + numColumns);
                                }
                                // removeOnGlobalLayoutListener exists only from API 16; older
                                // releases need the deprecated method name.
                                if (Utils.hasJellyBean()) {
                                    mGridView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                } else {
                                    mGridView.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                }
                            }
                        }
                    }
                });

        /*
         ****************************************FIXED LAYOUT WIDTH****************************************
        */
        int screenSizeDp = resources.getConfiguration().screenWidthDp;
        // Applies only to screens at least 768 dp wide. The confirm container is set to half the
        // screen width, converted to pixels with the system densityDpi / 160. Example: 1024 dp at
        // densityDpi 320 gives 512 * 2 = 1024 px. screenSizeDp / 2 is integer division.
        if(screenSizeDp>767) {
            final FrameLayout confirmBtnContainer = v.findViewById(resources.getIdentifier("confirmBtnContainer", "id", packageName));
            ViewGroup.LayoutParams contLayoutParams = confirmBtnContainer.getLayoutParams();
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            int lateralMargin = Math.round((screenSizeDp / 2) * displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
            contLayoutParams.width = lateralMargin;
            confirmBtnContainer.setLayoutParams(contLayoutParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base inflates the layout. This override only attaches the item click listener to the
        // same grid, found again by resource name.
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        BrowserActivity parentActivity = getParentActivity();
        Resources res = parentActivity.getResources();
        GridView gridView = v.findViewById(res.getIdentifier("gridView", "id", parentActivity.getPackageName()));
        gridView.setOnItemClickListener(this);
        return v;
    }

    /**
     * Sends the result through the parent activity and finishes it if the result was sent.
     */
    private void tryToSendResultToCordova(final BrowserActivity galleryBrowserActivity, final int resultCode, final Intent intent){
        System.out.println("DEVELOPINGDEBUGGER - GalleryBrowserFragment.java tryToSendResultToCordova");
        // gotoSocial defaults to an empty string and the count defaults to -1 when the reply
        // intent lacks those extras. The count sent is the one carried by the intent, not the
        // value stored on the activity.
        if(galleryBrowserActivity.sendActivityResult(resultCode, true,(intent.hasExtra("gotoSocial"))? intent.getStringExtra("gotoSocial") : "", (intent.hasExtra("selectedItemsCount"))? intent.getIntExtra("selectedItemsCount", -1) : -1)) {
            System.out.println("DEVELOPINGDEBUGGER - GalleryBrowserFragment.java RESULT SENT TO CORDOVA ACTIVITY, FINISH");
            galleryBrowserActivity.finish();
        }
    }

    /**
     * Loads the selected items count of the given selection once, stores it in the activity
     * and then tries to send the result.
     */
    private void getSelectionCountAndSendResultToCordova(PictureSelectionViewModel pictureSelectionViewModel, PictureSelection pictureSelection, final BrowserActivity galleryBrowserActivity, final int resultCode, final Intent intent) {
        System.out.println("DEVELOPINGDEBUGGER - GalleryBrowserFragment.java getSelectionCountAndSendResultToCordova");

        // The query is keyed by the selection's callbackId. The activity is the lifecycle owner,
        // so values arrive only while it is active.
        final LiveData<Integer> selectedItemsCountLiveData = pictureSelectionViewModel.getSelectedItemsCount(pictureSelection.callbackId);
        selectedItemsCountLiveData.observe(galleryBrowserActivity, new Observer<Integer>() {
            @Override
            public void onChanged(Integer selectedCount) {
                galleryBrowserActivity.setSelectedItemsCount(selectedCount);
                // Removing the observer before sending makes it act on exactly one value. A later
                // change to the count cannot trigger a second send.
                selectedItemsCountLiveData.removeObserver(this);
                tryToSendResultToCordova(galleryBrowserActivity, resultCode, intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode,
                                 final Intent intent) {

        System.out.println("DEVELOPINGDEBUGGER - GalleryBrowserFragment.java onActivityResult CALLED");

        System.out.println("DEVELOPINGDEBUGGER - requestCode received: "+requestCode+" - BUCKET_BROWSER code: "+BUCKET_BROWSER+" - resultCode: "+resultCode+" - Activity.RESULT_OK: "+Activity.RESULT_OK+" - Activity.RESULT_CANCELED: "+Activity.RESULT_CANCELED);

        super.onActivityResult(requestCode, resultCode, intent);

        // Replies to any other request code are left to the base class.
        if (requestCode == BUCKET_BROWSER) {

            final BrowserActivity galleryBrowserActivity = this.getParentActivity();

            if (resultCode == Activity.RESULT_OK) {

                //Restore the current selection before sending the result
                if(galleryBrowserActivity.getCurrentSelection()==null) {
                    System.out.println("DEVELOPINGDEBUGGER - GalleryBrowserFragment.java >>>>>>>>>>>>>>>> RESTORING SELECTION DATA BEFORE SENDING RESULT <<<<<<<<<<<<<");
                    final PictureSelectionViewModel pictureSelectionViewModel = galleryBrowserActivity.getPictureSelectionViewModel();
                    final LiveData<PictureSelection> pictureSelectionObservable = pictureSelectionViewModel.getPictureSelectionData();
                    pictureSelectionObservable.observe(galleryBrowserActivity, new Observer<PictureSelection>() {
                        @Override
                        public void onChanged(final PictureSelection pictureSelection) {

                            // The selection is stored on the activity before the count is loaded.
                            // The observer is detached so it fires only once.
                            galleryBrowserActivity.setCurrentSelection(pictureSelection);
                            //Remove the Observer
                            pictureSelectionObservable.removeObserver(this);

                            getSelectionCountAndSendResultToCordova(pictureSelectionViewModel, pictureSelection, galleryBrowserActivity, resultCode, intent);
                        }
                    });
                    return;
                }
                else if(galleryBrowserActivity.getSelectedItemsCount()<0){

                    //the selectionItemsCount was lost so we reload it
                    System.out.println("DEVELOPINGDEBUGGER - GalleryBrowserFragment.java >>>>>>>>>>>>>>>> RESTORING SELECTIONCOUNT BEFORE SENDING RESULT <<<<<<<<<<<<<");

                    PictureSelectionViewModel pictureSelectionViewModel = galleryBrowserActivity.getPictureSelectionViewModel();
                    PictureSelection pictureSelection = galleryBrowserActivity.getCurrentSelection();
                    getSelectionCountAndSendResultToCordova(pictureSelectionViewModel, pictureSelection, galleryBrowserActivity, resultCode, intent);
                    return;
                }

                System.out.println("DEVELOPINGDEBUGGER - GalleryBrowserFragment.java TRY TO SEND RESULT TO CORDOVA ACTIVITY");
                // Both the selection and the count are available, so the result is sent at once.
                tryToSendResultToCordova(galleryBrowserActivity, resultCode, intent);
            }
            else if(resultCode == Activity.RESULT_CANCELED){
                // Only a cancel reply whose emptyData extra is true ends the empty selection.
                // Other cancel replies are ignored.
                if (intent != null && intent.hasExtra("emptyData") && intent.getBooleanExtra("emptyData", false)) {
                    //Terminate the empty selection data
                    this.onTerminateEmptySelectionData();

                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        BrowserActivity parentActivity = this.getParentActivity();
        final Intent intent = new Intent(parentActivity, BucketBrowserActivity.class);
        // The row id is used as an adapter position. getBucketId subtracts the spacer cells and
        // returns null for spacer cells or out-of-range ids, and the tap is then ignored.
        final String bid = ((DiskImageAdapter)mAdapter).getBucketId((int)id);
        if(bid == null){
            return;
        }
        intent.putExtra(BucketBrowserActivity.EXTRA_BUCKET_ID, bid);
        // On API 16 and later, the bucket browser opens with a scale-up animation from the tapped
        // cell. startActivityFromFragment still delivers the reply to this fragment's
        // onActivityResult under BUCKET_BROWSER.
        if (Utils.hasJellyBean()) {
            ActivityOptions opts =
                    ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
            getActivity().startActivityFromFragment(this, intent, BUCKET_BROWSER, opts.toBundle());
        } else {
            startActivityForResult(intent, BUCKET_BROWSER);
        }
    }

    @Override
    protected String getClassTag() {
        return "GalleryBrowserFragment";
    }

    /**
     * Holds parallel lists, where index b in bucketsIds and bucketNames, and in imagesUri or
     * imagesPath, describes the same bucket. Only one of imagesUri and imagesPath is filled,
     * chosen by SDK level, and every accessor makes the same choice.
     */
    private class DiskImageAdapter extends BrowserImagesAdapter {

        private ArrayList<String> bucketsIds = new ArrayList<>();

        private ArrayList<String> imagesPath = new ArrayList<>(); //bucketCoverImages

        private ArrayList<Uri> imagesUri = new ArrayList<>(); //for API 29+

        private ArrayList<String> bucketNames = new ArrayList<String>();

        public DiskImageAdapter(Context context) {
            super(context);
            ContentResolver cr = getActivity().getContentResolver();

            //Retrieve the DATA_COLUMN_INDEX according to the Android version
            String column_id = (Build.VERSION.SDK_INT<29)? MediaStore.Images.Media.DATA : MediaStore.Images.Media._ID;

            String[] projection = new String[] {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, column_id};
            // Keeps only JPEGs that meet one of three conditions: both sides over 300 px, a size
            // over 153600 bytes, or both an invalid or unknown dimension and an invalid or unknown
            // size. Example: a 200x200 file of 100 KB is excluded, while the same image at 200 KB
            // is kept.
            String selection = MediaStore.Images.Media.MIME_TYPE + " = 'image/jpeg' AND ((" + MediaStore.Images.Media.WIDTH + " > 300 AND " + MediaStore.Images.Media.HEIGHT + " > 300) OR " + MediaStore.Images.Media.SIZE + " > 153600 OR ((" + MediaStore.Images.Media.WIDTH + " IS NULL OR " + MediaStore.Images.Media.HEIGHT + " IS NULL OR " + MediaStore.Images.Media.WIDTH + " < 1 OR " + MediaStore.Images.Media.HEIGHT + " < 1) AND (" + MediaStore.Images.Media.SIZE + " IS NULL OR " + MediaStore.Images.Media.SIZE + " < 1)))";
            // Newest-modified first, so the first row seen for each bucket, which becomes its
            // cover, is its most recently modified image. Buckets appear in the order of their
            // newest image.
            String sort = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
            Cursor imagecursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null , sort);
            if(imagecursor != null){
                HashMap<String, Integer> imagecounter = new HashMap<String, Integer>();
                if (imagecursor.moveToFirst()) {
                    int bucketColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int uniqueBucket = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    do {
                        String iBucketId = imagecursor.getString(uniqueBucket);
                        // The first row of a bucket records its cover, name and id, and starts its
                        // count at 1. Every later row of that bucket only increments the count.
                        if(!this.bucketsIds.contains(iBucketId)){
                            if (Build.VERSION.SDK_INT >= 29) {
                                //retrieve the Uri of this image

                                int columnIndex = imagecursor.getColumnIndex("_id");
                                long imageId = imagecursor.getLong(columnIndex);
                                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                                this.imagesUri.add(contentUri);
                            }
                            else {
                                //retrieve the path of this image
                                this.imagesPath.add(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                            }
                            this.bucketNames.add(imagecursor.getString(bucketColumn));
                            this.bucketsIds.add(iBucketId);
                            imagecounter.put(iBucketId, 1);
                        }
                        else{
                            imagecounter.put(iBucketId,imagecounter.get(iBucketId)+1);
                        }
                    } while (imagecursor.moveToNext());
                    // Appends the count to each name once all rows are counted. Example: a
                    // "Camera" bucket with 12 matching images becomes "Camera (12)". Only images
                    // that pass the selection are counted.
                    for (int b = 0; b < this.bucketsIds.size(); b++){
                        String oldValue = this.bucketNames.get(b);
                        String newValue = oldValue + " (" + imagecounter.get(this.bucketsIds.get(b)) + ")";
                        this.bucketNames.set(b,newValue);
                    }
                }
                // The cursor is closed whether or not it had any rows.
                imagecursor.close();
            }
        }

        @Override
        protected int getItemsCount() {
            // Bucket cells plus numColumns spacer cells. Before the column count is computed it is
            // 0, so no spacers are counted.
            return (Build.VERSION.SDK_INT>=29)? (this.imagesUri.size() + getNumColumns()) : (this.imagesPath.size() + getNumColumns());
        }

        @Override
        public Object getItem(int i) {
            // Positions are shifted past the spacer row, so this is valid only for positions at or
            // after numColumns.
            return (Build.VERSION.SDK_INT>=29)? this.imagesUri.get(i - getNumColumns()) : this.imagesPath.get(i - getNumColumns());
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled spacer views separate from album cells. getItemViewType
            // returns 1 for a spacer and 0 for an album cell.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return (position < getNumColumns()) ? 1 : 0;
        }

        @Override
        public View getView(int index, View view, ViewGroup container) {

            final int col = getNumColumns();
            if(index < col) {
                // Spacer cells are plain Views, full width and 1 dp tall, for example 2 px at
                // density 2.
                if (view == null) {
                    view = new View(mContext);
                }
                float heightDp = 1f;
                int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getResources().getDisplayMetrics());
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,heightPx));
                return view;
            }

            // Converts the grid position into an index into the bucket lists.
            index = index - col;
            BrowserActivity parentActivity = getParentActivity();
            final Resources res = parentActivity.getResources();
            final String packageName = parentActivity.getPackageName();
            res.getIdentifier("thumbnail_position_tag", "string", packageName);

            // ViewHolder pattern, for recycling
            ViewHolder holder;
            //Always prepare a view for future use
            if (view == null){
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(res.getIdentifier("galleryalbum_cell", "layout", packageName),null);
                // set up the ViewHolder
                holder = new ViewHolder();
                holder.albumPreview = view.findViewById(res.getIdentifier("grid_image", "id", packageName));
                holder.albumTitle = view.findViewById(res.getIdentifier("grid_text", "id", packageName));
                // store the holder with the view.
                view.setTag(holder);
            } else {
                // just use the existing holder data
                holder = (ViewHolder)view.getTag();
            }

            String currentAlbumName = bucketNames.get(index);

            holder.albumTitle.setText(currentAlbumName);

            //Set the alignment of TextView depending on theme
            //Search for the alignment attribute inside the theme used in the activity
            final int alignId = res.getIdentifier("albumCellAlignement", "attr", packageName);
            final Resources.Theme theme = parentActivity.getTheme();
            final TypedArray a = theme.obtainStyledAttributes(new int[] {alignId});
            // The theme attribute is read as Gravity flags. When the attribute is unset the value
            // is 0, so the title gets no explicit gravity.
            final int layoutAlignment = a.getInteger(0, 0);
            a.recycle();
            //paint the text of album name
            holder.albumTitle.setGravity(layoutAlignment);

            //Set the font of the TextView if specified inside the theme used in the activity
            //Search for the font attribute inside the theme used in the activity
            final int fontId = res.getIdentifier("albumCellNameFont", "attr", packageName);
            final TypedValue fontNameValue = new TypedValue();
            // The font is applied only when the theme defines the attribute. Any value other than
            // "default" is treated as a file name under the assets folder www/fonts/.
            if(theme.resolveAttribute(fontId, fontNameValue, true)){
                final String fontName = fontNameValue.string.toString();
                if(!"default".equals(fontName)) {
                    final String fontPath = "www/fonts/" + fontName;
                    final Typeface textFont = Typeface.createFromAsset(getActivity().getAssets(), fontPath);
                    holder.albumTitle.setTypeface(textFont);
                }
            }

            holder.albumPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);

            //You want square images so you want width and height of the image to be the same size
            holder.albumPreview.setLayoutParams(mImageViewLayoutParams);

            // Check the height matches our calculated column width
            if (holder.albumPreview.getLayoutParams().height != mItemHeight) {
                holder.albumPreview.setLayoutParams(mImageViewLayoutParams);
            }

            int emptyPhotoId = res.getIdentifier("empty_photo", "drawable", packageName);
            // empty_photo is shown while the cover loads, and the image is centre-cropped to fill
            // the square cell.
            RequestOptions options = new RequestOptions()
                    .placeholder(emptyPhotoId)
                    .centerCrop();

            RequestBuilder<Drawable> glideObject = null;
            // Reads from the same list the constructor filled for this SDK level. If the entry is
            // null, no load is started.
            if(Build.VERSION.SDK_INT>=29){
                Uri uri = this.imagesUri.get(index);
                if(uri != null){
                    glideObject = Glide.with(mContext).load(uri);
                }
            }
            else{
                String path = this.imagesPath.get(index);
                if (path != null) {
                    glideObject = Glide.with(mContext).load(path);
                }
            }
            if (glideObject != null) {
                glideObject
                        .apply(options)
                        .listener(glideRequestListener)
                        .into(holder.albumPreview);
            }
            // Return the view
            return view;
        }

        public String getBucketId(int position) {
            // Undoes the spacer offset and bounds-checks the result. Example: with 3 columns,
            // position 3 maps to bucket 0, while position 1 maps to -1 and yields null.
            int i = position - getNumColumns();
            if((i >= 0)&&(i <= (this.bucketsIds.size()-1))){
                return this.bucketsIds.get(i);
            }
            return null;
        }

        //ViewHolder pattern
        private class ViewHolder {
            /**
             * Cached child views of one album cell, filled once when the cell is inflated.
             */
            protected ImageView albumPreview;
            protected TextView albumTitle;
        }
    }

}
