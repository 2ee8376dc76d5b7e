/*
 * Shows the images of a bucket as a two-column grid split into date sections, with selection state
 * kept in step with the activity's shared selection view model. onCreate builds the
 * BucketImagesAdapter once for the fragment's lifetime. onCreateView wires the select-all bubble
 * popup and observes PictureSelection data. The first non-null value subscribes a second observer
 * to the selected-items list for that selection's callbackId. Each list delivery writes selection
 * flags and positions into the adapter's image JSON objects and regroups images by date. It then
 * either installs a new sectioned adapter or notifies only the changed rows and their headers.
 * onDestroyView clears the observer and the sectioned adapter, so a new view starts that wiring
 * again.
 */
package it.calnenex.phototeller.plugins.browsegallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cpiz.android.bubbleview.BubblePopupWindow;
import com.cpiz.android.bubbleview.BubbleRelativeLayout;
import com.cpiz.android.bubbleview.RelativePos;
import com.rilixtech.materialfancybutton.MaterialFancyButton;

import it.calnenex.phototeller.plugins.browsegallery.adapter.BucketImagesAdapter;
import it.calnenex.phototeller.plugins.browsegallery.adapter.SectionedGridRecyclerViewAdapter;
import it.calnenex.phototeller.plugins.browsegallery.com.example.android.displayingbitmaps.util.ThreadSafeRaven;
import it.calnenex.phototeller.plugins.data.entity.PictureSelection;
import it.calnenex.phototeller.plugins.data.pojos.ItemInSelectionSubset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BucketBrowserFragment extends BrowserFragment {

    /**
     * Root view returned by the superclass. The selection observer searches it for the grid
     * RecyclerView.
     */
    private View fragmentView = null;
    /**
     * Lives inside the bubble popup, not the fragment layout. Its text, set after each selection
     * delivery, decides whether a click selects or deselects everything.
     */
    private TextView selectAllBtn = null;
    /**
     * Opens the bubble popup. It is made visible when a PictureSelection has showSelectAllBtn
     * above zero.
     */
    private MaterialFancyButton showSelectAllPopupBtn = null;
    /**
     * False until the first non-null selection list arrives. That first delivery loads the images.
     * The first delivery to each view builds the sectioned adapter; later ones only notify changed
     * rows.
     */
    private boolean selectionIdsReady=false;
    private static final String TAG = "BucketBrowserFragment";
    public final static String EXTRA_BUCKET_ID = "extra_bucket_id";

    /**
     * Created in onCreate rather than per view, so images loaded into it outlive a destroyed and
     * recreated view. Its JSON image list is read and written by the selection observer.
     */
    private BucketImagesAdapter mAdapter;

    /**
     * Static, so it is shared by every instance of this fragment. Back navigation and
     * onDestroyView cancel it while it is pending or running.
     */
    private static AsyncTask<Void, Void, Void> createViewTask;

    /**
     * Created and registered once per view, at the first non-null PictureSelection. Later
     * PictureSelection updates, even with another callbackId, do not subscribe again.
     */
    private Observer<List<ItemInSelectionSubset>> selectedIdsObserver=null;

    /**
     * Wraps mAdapter and inserts date header rows. It maps raw image indexes to adapter positions
     * that count those headers.
     */
    private SectionedGridRecyclerViewAdapter sectionedAdapter;

    /**
     * Casts the host to BucketBrowserActivity, so a different host activity would throw
     * ClassCastException here.
     */
    protected void onConfirmClick(View view) {
        System.out.println("[RedareaGalleryActivity] - BucketBrowserFragment.java CONTINUEBTN PRESSED");
        ((BucketBrowserActivity)getParentActivity()).onConfirmClick();
    }

    /**
     * Cancels the shared task with interruption before the superclass handles back navigation, so
     * thumbnail loading stops on exit.
     */
    protected void onBackBtnClick() {
        if (createViewTask != null && (createViewTask.getStatus().equals(AsyncTask.Status.PENDING)
                || createViewTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            //interrompiamo il caricamento delle thumbnails se in corso
            createViewTask.cancel(true);
        }
        super.onBackBtnClick();
    }
    /**
     * Finds the RecyclerView by its resource name in the host package, not by a compiled id, and
     * gives it a fixed-size vertical grid of 2 columns.
     */
    void configureView(View v){
        BrowserActivity context=getParentActivity();
        Resources res=context.getResources();
        RecyclerView recyclerView = v.findViewById(res.getIdentifier("grid_recyclerview", "id", context.getPackageName()));
        recyclerView.setHasFixedSize(true);
        // Layout Manager
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
    }

    /**
     * Only selecting more than 400 images with largeSelectionConfirm true asks first. With 401
     * images a dialog appears, and CONFERMA calls this method again with largeSelectionConfirm
     * false, which skips the check and goes to the view model. Exactly 400 images, or any
     * deselection, goes straight to the view model.
     */
    protected void setAllPicturesSelected(final boolean setSelected,boolean largeSelectionConfirm){
        BrowserActivity context=getParentActivity();
        final List<JSONObject> imagesMap = mAdapter.getImagesMap();
        final int imgCount = imagesMap.size();
        if (largeSelectionConfirm && setSelected && imagesMap.size()>400) {
            //alert
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage("Stai per selezionare " + imgCount + " foto, confermi?\n(il caricamento di tutte le foto potrebbe richiedere qualche minuto)")
                    .setPositiveButton("CONFERMA", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setAllPicturesSelected(true,false);
                        }
                    })
                    .setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            // The message view and buttons are read after show(), because AlertDialog creates them
            // only once it is shown. Both buttons then share one LayoutParams object with weight
            // 10, so they take equal widths.
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER);
            Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btnPositive.getLayoutParams();
            layoutParams.weight = 10;
            btnPositive.setLayoutParams(layoutParams);
            btnNegative.setLayoutParams(layoutParams);
            return;
        }
        // Hands the whole image list and the target state to the view model. The grid updates
        // later through the selection observer, not here.
        parentActivity.getPictureSelectionViewModel().setAllBucketPicturesSelected(setSelected, imagesMap,context);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final BrowserActivity context=getParentActivity();

        mAdapter = new BucketImagesAdapter(context);
    }
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,Bundle savedInstanceState) {
        // The layout comes from the superclass. It must contain showSelectAllPopup and
        // grid_recyclerview, which are looked up by name below.
        fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        final BrowserActivity context=getParentActivity();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        LayoutInflater li = LayoutInflater.from(context);
        // Inflated with no parent because the BubblePopupWindow, not this fragment, hosts the
        // popup layout.
        View popupView = li.inflate(resources.getIdentifier("popup_selezionatutte", "layout",packageName), null);

        BubbleRelativeLayout bubbleRelativeLayout = popupView.findViewById(resources.getIdentifier("popup_bubble","id",packageName));
        final BubblePopupWindow bubblePopupWindow = new BubblePopupWindow(popupView, bubbleRelativeLayout);
        final RelativePos relativePos = new RelativePos(0, 2);

        int selectAllPopupBtnID=resources.getIdentifier("showSelectAllPopup","id",packageName);
        showSelectAllPopupBtn = fragmentView.findViewById(selectAllPopupBtnID);
        selectAllBtn = bubbleRelativeLayout.findViewById(resources.getIdentifier("select_all_btn","id",packageName));
        TypedValue typedValue = new TypedValue();
        // Reads the font file name from the theme attribute selectAllFont and loads it from the
        // app's www/fonts/ assets folder.
        String fontName = context.getTheme().resolveAttribute(resources.getIdentifier("selectAllFont","attr",packageName),typedValue, true) ? typedValue.string.toString() : null;
        Typeface font = Typeface.createFromAsset(context.getAssets(),"www/fonts/"+fontName);
        selectAllBtn.setTypeface(font);
        // Converts 10 dp to pixels using the system screen density: at 480 dpi this gives 10 × 480
        // / 160 = 30 px.
        final int distanceBottomForArrowPx = Math.round(10 * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bubblePopupWindow.dismiss();
                // Selects everything when the label reads "Seleziona tutte" and deselects
                // otherwise. It passes true so a large selection goes through the confirmation
                // dialog.
                BucketBrowserFragment.this.setAllPicturesSelected("Seleziona tutte".equals(BucketBrowserFragment.this.selectAllBtn.getText()),true);
            }
        });
        showSelectAllPopupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Points the popup arrow at the button, using the fixed relative position and the
                // bottom offset computed above.
                bubblePopupWindow.showArrowTo(BucketBrowserFragment.this.showSelectAllPopupBtn,relativePos,0,distanceBottomForArrowPx);
            }
        });

        // Both observers below use the view's lifecycle, so their callbacks stop once this view is
        // destroyed.
        LiveData<PictureSelection> selectionData = context.getPictureSelectionViewModel().getPictureSelectionData();
        // Observed with the fragment view as lifecycle owner, so it goes with this view.
        selectionData.observe(getViewLifecycleOwner(),new Observer<PictureSelection>() {
            public void onChanged(final PictureSelection pictureSelection) {
                // A null selection is skipped, so neither the popup button nor the list
                // subscription changes.
                if(pictureSelection==null)return;
                if(pictureSelection.showSelectAllBtn>0)showSelectAllPopupBtn.setVisibility(View.VISIBLE);
                // Subscribes only once per view, so repeated PictureSelection updates do not stack
                // extra list observers.
                if(selectedIdsObserver==null){
                    selectedIdsObserver=new Observer<List<ItemInSelectionSubset>>() {
                        public void onChanged(List<ItemInSelectionSubset> selectionSubsets) {
                            if(selectionSubsets!=null){ //== null if no selected ids

                                // True when this view has no sectioned adapter yet, so the branch
                                // below builds one instead of notifying rows.
                                boolean isInitialLoad=sectionedAdapter==null;
                                // Images are loaded from the MediaStore once per fragment, before
                                // imagesMap is read, so the list below is filled. This flag is not
                                // reset in onDestroyView, so a recreated view reuses the loaded
                                // images but still builds a new adapter.
                                if(!selectionIdsReady){

                                    selectionIdsReady=true;
                                    mAdapter.loadMediastoreImages();
                                    isInitialLoad=true;
                                }

                                // Indexes the delivered subsets by uniqueId. If an id appears
                                // twice, the later entry replaces the earlier one.
                                final Map<String, ItemInSelectionSubset> selectedSubsets = new HashMap<>();

                                for(ItemInSelectionSubset sub : selectionSubsets){
                                    selectedSubsets.put(sub.uniqueId,sub);
                                }

                                final List<JSONObject> imagesMap = mAdapter.getImagesMap();


                                int[] positionsInSelection = new int[imagesMap.size()];
                                for (int i=0; i < imagesMap.size(); i++) {
                                    JSONObject imageJsonObject = imagesMap.get(i);
                                    try {
                                        String imageUniqueId = imageJsonObject.getString("uniqueId");
                                        if (selectedSubsets.containsKey(imageUniqueId)) {
                                            positionsInSelection[i]=selectedSubsets.get(imageUniqueId).positionInSelection;
                                        }else{
                                            positionsInSelection[i]=-1;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ThreadSafeRaven.capture(BucketBrowserFragment.this.getParentActivity(), e);
                                    }
                                }


                                List<SectionedGridRecyclerViewAdapter.Section> sections =
                                        new ArrayList<SectionedGridRecyclerViewAdapter.Section>();


                                // Subtracting one day through Calendar handles month ends: on the
                                // 1st of March, yesterdayDay becomes 28 or 29. These values are
                                // taken once per delivery and compared against every image.
                                Date now = new Date();
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(now);
                                int nowYear=cal.get(Calendar.YEAR);
                                int nowDay=cal.get(Calendar.DAY_OF_MONTH);
                                cal.add(Calendar.DAY_OF_MONTH, -1);
                                int yesterdayDay=cal.get(Calendar.DAY_OF_MONTH);
                                // Labels use Italian names: weekday with month and day for the
                                // current year, and month, day and year for earlier years.
                                SimpleDateFormat dayMonthFormat=new SimpleDateFormat("EEEE, MMMM d", Locale.ITALIAN);
                                SimpleDateFormat yearFormat=new SimpleDateFormat("MMMM d, yyyy", Locale.ITALIAN);
                                String lastDateTitle="";
                                //Sections
                                List<Integer> changedItemPositions=new ArrayList<Integer>();
                                int selectedCount=0;
                                for(int i=0; i < imagesMap.size(); i++){

                                    JSONObject imageJsonObject = imagesMap.get(i);
                                    try {
                                        // dateAdded is read as a millisecond timestamp, because it
                                        // goes straight into the Date constructor.
                                        long unixTime = imageJsonObject.getLong("dateAdded");

                                        Date imageDate=new Date(unixTime);
                                        long diff = Math.abs(imageDate.getTime() - now.getTime());
                                        // The conversion truncates to whole days. A gap of 47
                                        // hours gives 1, so only today's and yesterday's dates
                                        // under 48 hours away fall in the "Oggi"/"Ieri" branch.
                                        long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                        String title="";
                                        cal.setTime(imageDate);
                                        // Matches only the day of the month, so diffDays guards
                                        // against hits from other months. Example: now is the 10th
                                        // at 09:00. An image from the 9th at 08:00 is 25 hours
                                        // away (diffDays 1), so it gets "Ieri". One from the 8th
                                        // at 10:00 also gives diffDays 1 but matches neither day,
                                        // so it gets a formatted date.
                                        if(diffDays <= 1 && (cal.get(Calendar.DAY_OF_MONTH)==nowDay || cal.get(Calendar.DAY_OF_MONTH)==yesterdayDay)){//yesterday or today

                                            if(cal.get(Calendar.DAY_OF_MONTH)!=nowDay){
                                                title="Ieri";
                                            }else{
                                                title="Oggi";
                                            }
                                        }else{
                                            //weekday and date for the current year, full date for earlier years
                                            title=cal.get(Calendar.YEAR)<nowYear?yearFormat.format(imageDate):dayMonthFormat.format(imageDate);
                                        }
                                        // A new section starts whenever the title differs from the
                                        // previous image's. Matching titles that are not next to
                                        // each other therefore make separate sections.
                                        if(i==0||!title.equals(lastDateTitle)){
                                            sections.add(
                                                    new SectionedGridRecyclerViewAdapter.Section(i,title));
                                            lastDateTitle=title;
                                        }

                                        String imageUniqueId = imageJsonObject.getString("uniqueId");

                                        // The old values come from the JSON written by the
                                        // previous delivery; before the first delivery they
                                        // default to unselected and -1.
                                        boolean oldSelected=false;
                                        boolean newSelected=false;
                                        int oldPositionInSelection=-1;
                                        int newPositionInSelection=-1;

                                        if(imageJsonObject.has("selected") && imageJsonObject.getBoolean("selected")){
                                            oldSelected=true;
                                        }
                                        if(imageJsonObject.has("positionInSelection")){
                                            oldPositionInSelection=imageJsonObject.getInt("positionInSelection");
                                        }
                                        // An image missing from the subsets keeps its stored JSON
                                        // keys, but its new values stay false and -1. A previously
                                        // selected image that disappears therefore counts as
                                        // changed.
                                        if (selectedSubsets.containsKey(imageUniqueId)) {
                                            ItemInSelectionSubset selsub=selectedSubsets.get(imageUniqueId);
                                            // Entries with removedFromSelection of 1 or more stay
                                            // in the map and still store their position, but count
                                            // as unselected and are left out of selectedCount.
                                            newSelected= selsub.removedFromSelection < 1;
                                            imageJsonObject.put("selected", newSelected);
                                            imageJsonObject.put("selectionData", selectedSubsets.get(imageUniqueId));
                                            newPositionInSelection=selsub.positionInSelection;
                                            imageJsonObject.put("positionInSelection", newPositionInSelection);
                                            if( selsub.removedFromSelection < 1){
                                                selectedCount++;
                                            }
                                        }

                                        // A change of selection state always counts. A change in
                                        // selection position counts only when countableMarkers is
                                        // above zero, the case where rows display their position.
                                        boolean changed=false;
                                        if(oldSelected!=newSelected){
                                            changed=true;
                                        }else{
                                            if(oldPositionInSelection!=newPositionInSelection){
                                                if(pictureSelection.countableMarkers>0){
                                                    changed=true;
                                                }
                                            }
                                        }

                                        if(changed){
                                            if(!changedItemPositions.contains(i)){
                                                changedItemPositions.add(i);
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        ThreadSafeRaven.capture(BucketBrowserFragment.this.getParentActivity(), e);
                                    }

                                }
                                // The first delivery to a view builds the sectioned adapter. Later
                                // deliveries notify only the rows that changed, plus their section
                                // headers.
                                if(isInitialLoad){
                                    int gridRecyclerviewID=resources.getIdentifier("grid_recyclerview","id",packageName);
                                    RecyclerView recyclerView=fragmentView.findViewById(gridRecyclerviewID);

                                    // Sized to the section count so toArray fills this array and
                                    // does not allocate a new one.
                                    SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];

                                    int sectionLayoutId = resources.getIdentifier("image_moment_section", "layout", packageName);
                                    int sectionTextViewId = resources.getIdentifier("section_text", "id", packageName);
                                    sectionedAdapter = new
                                            SectionedGridRecyclerViewAdapter(BucketBrowserFragment.this.getActivity(), recyclerView, sectionLayoutId, sectionTextViewId, mAdapter);

                                    // Sections are set before the adapter is attached, so the
                                    // first layout pass already includes the headers.
                                    sectionedAdapter.setSections(sections.toArray(dummy));

                                    //Apply this adapter to the RecyclerView
                                    recyclerView.setAdapter(sectionedAdapter);
                                    sectionedAdapter.notifyDataSetChanged();
                                }else{

                                    ArrayList<Integer> changedSectionStartList=new ArrayList<Integer>();

                                    // Finds each changed item's section as the last section
                                    // starting at or before the item. Sections are built in
                                    // ascending order, so the loop can stop early. With sections
                                    // at 0, 5 and 12, item 7 maps to 5.
                                    for(int changedItemPosition: changedItemPositions){
                                        int sectionItemPosition=-1;
                                        for (SectionedGridRecyclerViewAdapter.Section section : sections) {
                                            int secPos=section.getFirstPosition();
                                            if(secPos>changedItemPosition)break;
                                            sectionItemPosition=secPos;
                                        }

                                        // Converts the raw image index into an adapter position
                                        // that counts headers. The payload true asks only for the
                                        // badge to be refreshed.
                                        int sectionedPosition=sectionedAdapter.positionToSectionedPosition(changedItemPosition);
                                        sectionedAdapter.notifyItemChanged(sectionedPosition,true); //fetch only badge
                                        if(!changedSectionStartList.contains(sectionItemPosition)){
                                            changedSectionStartList.add(sectionItemPosition);
                                        }
                                    }


                                    //refresh the headers of the sections containing changed items
                                    for(int sectionItemPosition : changedSectionStartList){
                                        int sectionedPosition=sectionedAdapter.positionToSectionedPosition(sectionItemPosition);
                                        // A section header sits one row above the section's first
                                        // image, so one is subtracted from that image's adapter
                                        // position.
                                        sectionedPosition--; // section header is above item
                                        sectionedAdapter.notifyItemChanged(sectionedPosition,true); //fetch only badge

                                    }
                                }

                                // Shows "Deseleziona tutte" only when every image in the list is
                                // selected; otherwise it shows "Seleziona tutte".
                                if(pictureSelection.showSelectAllBtn>0){
                                    selectAllBtn.setText(selectedCount<imagesMap.size()?"Seleziona tutte":"Deseleziona tutte");
                                }
                            }
                        }
                    };

                    // The data is keyed by the first PictureSelection's callbackId.
                    LiveData<List<ItemInSelectionSubset>> selectedIdsData = context.getPictureSelectionViewModel().getGallerySelectedData(pictureSelection.callbackId);
                    // The list observer is tied to the view lifecycle, so it stops when this view
                    // is destroyed, and onDestroyView clears the field.
                    selectedIdsData.observe(getViewLifecycleOwner(),selectedIdsObserver);
                }
            }
        });



        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the observer and the sectioned adapter makes the next view subscribe again and
        // rebuild its grid. The image adapter and the loaded flag stay as they are.
        super.onDestroyView();
        // A new view subscribes again and builds its own sectioned adapter.
        selectedIdsObserver=null;
        sectionedAdapter=null;
        // Cancels the shared static task when the view goes away, the same check as back
        // navigation.
        if (createViewTask != null && (createViewTask.getStatus().equals(AsyncTask.Status.PENDING)
                || createViewTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            createViewTask.cancel(true);
        }
    }

    /**
     * Prints a banner line, then lets the host activity handle the terminate-with-empty-selection
     * case.
     */
    protected void onTerminateEmptySelectionData(){
        System.out.println("############################# TERMINATE GALLERY, SELECTION DATA RESETTED AND NOT RESTORED ###################");
        getParentActivity().terminateEmptySelectionData();
    }

    /**
     * Fixed tag string that names this fragment class.
     */
    protected String getClassTag(){
        return "BucketBrowserFragment";
    }

    /**
     * Null until the first non-null selection list has been delivered to the current view.
     */
    public SectionedGridRecyclerViewAdapter getSectionedAdapter(){
        return sectionedAdapter;
    }
}
