/*
 * Serves as the abstract base for image-browsing screens; each subclass supplies one fragment and
 * its tag. onCreate sets the orientation from the static startOrientation, adds the fragment once,
 * and observes the selection LiveData in PictureSelectionViewModel. Each selection updates
 * currentSelection, re-applies orientation, and subscribes to its selected-item count by
 * callbackId. Back presses close the screen with RESULT_CANCELED, optionally after a confirmation
 * dialog. Results are written as extras into the launching intent.
 */
package it.calnenex.phototeller.plugins.browsegallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import it.calnenex.phototeller.plugins.browsegallery.com.example.android.displayingbitmaps.util.ThreadSafeRaven;
import it.calnenex.phototeller.plugins.data.entity.PictureSelection;

import java.util.HashMap;

/**
 * Questa activity definisce il ciclo di vita di una generica interfaccia di browsing delle immagini
 * che può contenere un albero di fragments.
 */
public abstract class BrowserActivity extends FragmentActivity {
    /**
     * Obtained from ViewModelProviders in onCreate; it supplies both the selection LiveData and
     * the per-callbackId count LiveData.
     */
    protected PictureSelectionViewModel pictureSelectionViewModel;
    protected PictureSelection currentSelection;
    /**
     * -1 means no count has arrived yet; back presses do nothing until it is 0 or more.
     */
    protected Integer selectedItemsCount = -1;
    /**
     * Static, so it is shared by all instances; any value containing "landscape" picks sensor
     * landscape, and anything else, including null, picks sensor portrait.
     */
    public static String startOrientation = "portrait-primary";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
        // Builds on the current thread policy but permits everything, so strict mode no longer
        // flags disk or network work on this thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(policy).permitAll().build());

        super.onCreate(savedInstanceState);

        // For example, "landscape-primary" contains "landscape" and gives SENSOR_LANDSCAPE, while
        // the default "portrait-primary" gives SENSOR_PORTRAIT.
        if(startOrientation != null && startOrientation.indexOf("landscape") > -1) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        //recupero il tag della classe che estende BrowserActivity
        String comebackTag = this.getClassTag();

        //recupero il fragment dalla map di tag\fragment e lo aggiungo solo se non è già presente
        Fragment myInnerFragment = this.getSupportFragmentManager().findFragmentByTag(comebackTag);
        // After recreation, such as a rotation, the fragment manager restores the fragment under
        // the same tag, so this check prevents a second copy.
        if (myInnerFragment == null) {
            this.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, this.getInnerFragment(), comebackTag)
                    .commit();
        }
        //osservo la selezione corrente per recuperare il callbackId
        this.pictureSelectionViewModel = ViewModelProviders.of(this).get(PictureSelectionViewModel.class);
        // Observing with this activity as owner ties delivery to its lifecycle, so updates stop
        // once it is destroyed.
        this.pictureSelectionViewModel.getPictureSelectionData().observe(this, 
            new Observer<PictureSelection>() {
                @Override
                public void onChanged(final PictureSelection selection) {
                    currentSelection = selection;
                    HashMap<String, String> breadcrumbData = new HashMap<String, String>();
                    // When the selection is null, the breadcrumb records the text "NULL" as the
                    // callbackId.
                    breadcrumbData.put("currentSelection.callbackId", currentSelection != null ? currentSelection.callbackId : "NULL");
                    ThreadSafeRaven.addBreadcrumb(BrowserActivity.this, "BrowserActivity.currentSelection", breadcrumbData);
                    if(selection != null) {
                        // The count observer is keyed by this selection's callbackId and writes
                        // into selectedItemsCount, which unblocks back handling.
                        pictureSelectionViewModel.getSelectedItemsCount(currentSelection.callbackId).observe(BrowserActivity.this, new Observer<Integer>() {
                            @Override
                            public void onChanged(Integer selectedItemsCount) {
                                BrowserActivity.this.selectedItemsCount = selectedItemsCount;
                            }
                        });

                        // The selection's own orientation overrides the one chosen from
                        // startOrientation in onCreate.
                        if(selection.orientation != null && selection.orientation.indexOf("landscape") > -1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                }
            }
        );
    }

    private void runCloseInterface() {
        try {
            // The cancel result carries an empty gotoSocial; errors from sending the result or
            // finishing go to ThreadSafeRaven.capture instead of propagating.
            this.sendActivityResult(RESULT_CANCELED, false, "", selectedItemsCount);
            this.finish();
        } catch (Exception e) {
            e.printStackTrace();
            ThreadSafeRaven.capture(this, e);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so before a selection and a count exist the back
        // key does nothing.
        if(currentSelection != null && selectedItemsCount >= 0) {
            try {
                // Only GalleryBrowserActivity with warningOnExit above 0 asks for confirmation;
                // "Annulla" closes the dialog and leaves the screen open.
                if( currentSelection.warningOnExit > 0 && this instanceof GalleryBrowserActivity) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Cancellazione Progetto")
                            .setMessage("Uscendo tutti i dati di questo progetto verranno cancellati, sei sicuro di volerlo eliminare?")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    BrowserActivity.this.runCloseInterface();
                                }
                            })
                            .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert);

                    AlertDialog alert = builder.create();
                    boolean canShowDialog;
                    // isDestroyed exists only from API 17, so older devices check isFinishing
                    // alone; showing a dialog on a finishing or destroyed activity fails.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        canShowDialog = !this.isFinishing() && !this.isDestroyed();
                    else canShowDialog = !this.isFinishing();

                    if(canShowDialog) alert.show();
                } else {
                    this.runCloseInterface();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ThreadSafeRaven.capture(this, e);
            }
        }
    }

    public abstract String getClassTag();

    protected abstract Fragment getInnerFragment();

    public PictureSelection getCurrentSelection() {
        return currentSelection;
    }

    public void setCurrentSelection(PictureSelection currentSelection) {
        this.currentSelection = currentSelection;
    }

    public PictureSelectionViewModel getPictureSelectionViewModel() {
        return pictureSelectionViewModel;
    }

    public int getSelectedItemsCount() {
        return selectedItemsCount;
    }

    public void setSelectedItemsCount(Integer selectedItemsCount) {
        this.selectedItemsCount = selectedItemsCount;
    }

    public boolean sendActivityResult(int resultCode, boolean isDone, String gotoSocial, int recoveryItemCount) {
        // recoveryItemCount only relaxes this guard; the extra always carries the field, so field
        // -1 with recovery 5 still writes -1.
        if (currentSelection != null && (selectedItemsCount >= 0 || recoveryItemCount >= 0)) {
            Bundle conData = new Bundle();
            conData.putString("gotoSocial", gotoSocial);
            conData.putInt("selectedItemsCount", selectedItemsCount);
            // The launching intent is reused as result data, so its original extras are returned
            // along with the new ones.
            Intent intent = getIntent();
            intent.putExtras(conData);
            setResult(resultCode, intent);
            return true;
        } else return false;
    }

    public void terminateEmptySelectionData() {
        Intent intent = getIntent();
        // No selection is needed; the caller can tell this cancel apart by the boolean "emptyData"
        // extra set to true.
        intent.putExtra("emptyData",true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
