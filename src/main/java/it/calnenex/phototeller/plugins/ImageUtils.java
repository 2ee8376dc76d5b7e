/*
 * Cordova plugin that serves photo-gallery actions for the JavaScript side: browsing and importing
 * device pictures, cached and filtered thumbnails, resized copies for upload, temporary copies of
 * MediaStore images, existence and JPEG-format checks, and saving a gallery workspace. The execute
 * method dispatches each action and stores the latest CallbackContext in a shared field, which
 * later asynchronous steps answer through. Browsing runs from execute to a permission check, then
 * browseGalleryPictures writes the selection to Room and starts GalleryBrowserActivity, and
 * onActivityResult reads the rows back and builds the reply. Most disk, database and decode work
 * runs on the Cordova thread pool, while dialog work is posted to the UI thread.
 */
package it.calnenex.phototeller.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;

import io.sentry.event.Event;

import it.calnenex.phototeller.plugins.browsegallery.BrowserActivity;
import it.calnenex.phototeller.plugins.browsegallery.GalleryBrowserActivity;
import it.calnenex.phototeller.plugins.browsegallery.com.example.android.displayingbitmaps.util.ThreadSafeRaven;
import it.calnenex.phototeller.plugins.data.RedareaSuiteDatabase;
import it.calnenex.phototeller.plugins.data.dao.ItemInSelectionDao;
import it.calnenex.phototeller.plugins.data.dao.PictureSelectionDao;
import it.calnenex.phototeller.plugins.data.dao.ProjectImageDao;
import it.calnenex.phototeller.plugins.data.entity.ItemInSelection;
import it.calnenex.phototeller.plugins.data.entity.PictureSelection;
import it.calnenex.phototeller.plugins.data.entity.ProjectImage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.Imaging;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin instance keeps the parameters of the current browse request in fields, because the
 * permission callback and the activity result arrive later and have no other way to reach them.
 */
public class ImageUtils extends CordovaPlugin {
	/**
	 * Filter names are matched against AVAILABLE_FILTERS before a thumbnail is filtered, and
	 * against the switch in getFilteredBitmap to pick a lookup-table drawable; LITHO, SOFT and
	 * SUNSET have switch cases but are not in AVAILABLE_FILTERS, so getGalleryThumbnail treats
	 * them as no filter.
	 */
	private static final String FILTER_ORCHID = "ORCHID";
	private static final String FILTER_1920 = "1920";
	private static final String FILTER_MELLOW = "MELLOW";
	private static final String FILTER_SUNSET = "SUNSET";
	private static final String FILTER_K1 = "K1";
	private static final String FILTER_CHEST = "CHEST";
	private static final String FILTER_SEPIA_HIGH = "SEPIA_HIGH";
	private static final String FILTER_FOOD = "FOOD";
	private static final String FILTER_LITHO = "LITHO";
	private static final String FILTER_SOFT = "SOFT";
	private static final String FILTER_BLACK_AND_WHITE = "BLACK_AND_WHITE";
	/**
	 * BROWSE_GALLERY is the request code passed to startActivityForResult, and the two codes below
	 * are the ones onRequestPermissionResult uses to tell which flow a permission answer belongs
	 * to.
	 */
	private static final int BROWSE_GALLERY= 1;
	private static final int CHECK_BROWSE_GALLERY_PERMISSION= 2;
	private static final int CHECK_CHECK_HRES_PERSISTANCE_PERMISSION= 3;
	/**
	 * These error strings are sent back to JavaScript as plain codes; CANCELLED_ERROR is what a
	 * cancelled thumbnail request and a gallery closed without a result report.
	 */
	public static final String CORRUPTEDIMAGE_ERROR = "corruptedImage";
	public static final String DISKWRITE_ERROR = "diskWrite";
	public static final String CANCELLED_ERROR = "cancelled";
	public static final String INTERNAL_ERROR = "internal";
	  /**
	   * onActivityResult tries these patterns in order on the EXIF date-time string and keeps the
	   * first that parses, so the colon-separated EXIF form is tried before the dash and slash
	   * forms.
	   */
	  private static final SimpleDateFormat[] DATE_FORMATS = { 
  		  new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()),
		  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
		  new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.getDefault()),
		  new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()),
		  new SimpleDateFormat("yyyy:MM:dd HH:mm:", Locale.getDefault()),
		  new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()),
		  new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss", Locale.getDefault()),
		  new SimpleDateFormat("yyyy:MM:dd HH:mm:", Locale.getDefault()),
		  new SimpleDateFormat("yyyy:MM:dd HH:mm", Locale.getDefault()) };
	
	/**
	 * Replaced on every execute call and in onRestoreStateForActivityResult, so permission results
	 * and activity results answer whichever call arrived last; checkHresPersistence copies it into
	 * a local so its worker answers the call that started it.
	 */
	private CallbackContext callback;
	
	/**
	 * The fields from here to itemsInSelection are filled by execute for browseGallery and copied
	 * unchanged into the PictureSelection row by browseGalleryPictures.
	 */
	private int minItems = 0;
	private int maxItems = 0;
	private int multiplier = 0;
	private int imageToReplaceIndex = -1;
	private boolean showCalnenexChannel = false, showSelectAllBtn = false, warningOnExit = false;
	private String forceEvenOdd = null;
	private JSONObject projectForImport = null;
	private String selectedOrientation = "";
	private String projectType = null;
	private boolean isPoster = false, countableMarkers = false;
	private ProjectImageDao projectImagesDao;
	private RedareaSuiteDatabase redareaSuiteDatabase;
	private ItemInSelectionDao itemInSelectionDao;
	private PictureSelectionDao pictureSelectionDao;
	/**
	 * Preselected items for the gallery; each entry must carry a uniqueId, or
	 * browseGalleryPictures fails and reports an error.
	 */
	private JSONArray itemsInSelection;
	private static final String[] AVAILABLE_FILTERS = {
			FILTER_BLACK_AND_WHITE,
			FILTER_CHEST,
			FILTER_SEPIA_HIGH,
			FILTER_K1,
			FILTER_MELLOW,
			FILTER_FOOD,
			FILTER_1920,
			FILTER_ORCHID};
	/**
	 * The dialog, its text view and the last shown percentage belong to one import in
	 * onActivityResult; progressPercent is reset to 0 at the start of each import so the shown
	 * value only rises.
	 */
	private TextView loadingMessage = null;
	private Dialog progressDialog = null;
	private int progressPercent = 0;
	/**
	 * Inputs for checkHresPersistence, kept in fields so they are still there when the permission
	 * request returns.
	 */
	private JSONArray hresList = null;
	private boolean checkImageFormat= false;
	/**
	 * Set by saveGalleryState and onRestoreStateForActivityResult, read by getGalleryState, and
	 * written to the instance Bundle by onSaveInstanceState.
	 */
	private GalleryState browseGalleryState = null;
	/**
	 * The most recent thumbnail request and its callback; each getGalleryThumbnail call overwrites
	 * both, so stopGetThumbnailThread can cancel only the latest one.
	 */
	private CallbackContext getThumbnailCallback = null;
	private FutureTarget<Bitmap> getThumbnailThread = null;
	
	/**
	 * Returns true for null, empty and whitespace-only text, for example "  ", and false for
	 * anything with at least one non-blank character.
	 */
	public static boolean isEmptyString(String toCheck) {
		if (toCheck == null || toCheck.trim().length() < 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Dismisses a still-visible import dialog so it is not left attached to an activity that is
	 * going away.
	 */
	@Override
	public void onDestroy() {
		System.out.println("[RedareaGalleryActivity] - ImageUtils.java onDestroy called");
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public Object onMessage(String id, Object data) {
		// Messages from FileTransferBackground are expected to hold a "message" string and a
		// "data" map; a different shape throws, and the catch below logs it instead of failing the
		// message chain.
		if ("FileTransferBackground".equals(id)) {
			JSONObject pluginMessage = (JSONObject) data;
			try {
				String msgType = pluginMessage.getString("message");
				HashMap<String, String> msgData = (HashMap<String, String>) pluginMessage.get("data");
				// Message types that contain "Exception" or equal "onError" become error events in
				// the crash reporter, and every other type is only recorded as a breadcrumb.
				if (msgType != null && (msgType.indexOf("Exception") > -1 || "onError".equals(msgType))) {
					Map<String, Object> eventData = new HashMap<>();
					for (String key : msgData.keySet()) {
						eventData.put(key, msgData.get(key));
					}
                    ThreadSafeRaven.capture(cordova.getActivity(), "FileTransferBackground."+msgType, Event.Level.ERROR, eventData);
				} else {
					ThreadSafeRaven.addBreadcrumb(cordova.getActivity(), "FileTransferBackground."+msgType, msgData);
				}
				// Builds one log text by appending each data key and value on their own lines
				// after the message type, for example "onProgress\npercent:\n50".
				for (String key : msgData.keySet()) {
					msgType += "\n" + key + ":\n" + msgData.get(key);
				}
				Log.i("FileTransferBackground", msgType);
			} catch (Exception e) {
    			Log.i("FileTransferBackground", "ERROR GETTING MESSAGE\n"+Log.getStackTraceString(e));
			}
			// Returning the message object marks it as handled here, while every other id is
			// passed to the base implementation.
			return pluginMessage;
		} else {
			return super.onMessage(id, data);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		System.out.println("[RedareaGalleryActivity] - ImageUtils.java onNewIntent called");
	}

	@Override
	public void onPause(boolean multitasking) {
		System.out.println("[RedareaGalleryActivity] - ImageUtils.java onPause called");
	}

	@Override
	public void onReset() {
		System.out.println("[RedareaGalleryActivity] - ImageUtils.java onReset called");
	}

	/**
	 * Runs once at startup, before any execute call, so the DAO fields used by every database
	 * action are ready.
	 */
	@Override
	protected void pluginInitialize() {
		System.out.println("[RedareaGalleryActivity] - GalleryBrowserActivity.java pluginInitialize called ==> STARTUP");
		Context context = cordova.getActivity();
		ThreadSafeRaven.init(context);
		// Deletes a leftover state file from an earlier run; a failure is only logged and
		// reported, so startup continues.
		File stateFile = new File(context.getCacheDir(), "pictureSelectionDataState.txt");
		try {
			if (stateFile.exists()) {
				stateFile.delete();
			}
		} catch (Exception e) {
			System.out.println("Could not check or delete old state file");
			e.printStackTrace();
	    	ThreadSafeRaven.capture(context, e);
		}
    	redareaSuiteDatabase = RedareaSuiteDatabase.getInstance(context);
    	itemInSelectionDao = redareaSuiteDatabase.itemInSelectionDao();
    	pictureSelectionDao = redareaSuiteDatabase.pictureSelectionDao();
    	projectImagesDao = redareaSuiteDatabase.projectImageDao();
	}
	
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
		// Stored before any parsing so the catch at the end of this method can report failures
		// through it.
		callback= callbackContext;
		try {
			if ("setCrashreportTag".equals(action)) {
				String key= args.getString(0);
				String value= args.getString(1);
				ThreadSafeRaven.addTag(cordova.getActivity(), key, value);
				callbackContext.success();
				return true;
			} else if (action.equals("stopGetThumbnailThread")) {
				stopGetThumbnailThread();
				return true;
			} else if (action.equals("browseGallery")) {
				Object paramObj= args.get(0);
				// A JSON null from the array turns into an object whose toString is "null", so
				// both a Java null and that text are rejected.
				if (paramObj == null || "null".equals(paramObj.toString())) {
					callback.error("Invalid parameter for project");
					return true;
				}
				projectForImport = args.getJSONObject(0);
				if (!projectForImport.has("projectType")) {
					callback.error("Invalid project: does not hava projectType field");
					return true;
				}
				Object selectedItemString = args.get(1);
				if (selectedItemString == null || "null".equals(selectedItemString.toString())) {
					itemsInSelection = new JSONArray();
				} else {
					itemsInSelection = args.getJSONArray(1);
				}
				projectType = projectForImport.getString("projectType");
				isPoster = false;
				// For gifting projects the page range comes from minPages and maxPages when both
				// exist, otherwise from the total photo count of all surfaces; for example
				// surfaces with 2 and 3 photos give min and max of 5.
				if ("mediaclip_gifting".equals(projectType)) {
					JSONArray surfaces =  projectForImport.has("surfaces")?projectForImport.getJSONArray("surfaces"):null;
					if (projectForImport.has("minPages") && projectForImport.has("maxPages")) {
						minItems = projectForImport.getInt("minPages");
						maxItems = projectForImport.getInt("maxPages");					
					} else if (surfaces != null) {
						minItems = 0;
						for (int i = 0; i < surfaces.length(); i++) {
							JSONObject currentSurface = surfaces.getJSONObject(i);
							if (currentSurface != null && currentSurface.has("photos")) {
								JSONArray photos= currentSurface.getJSONArray("photos");
								if (photos != null) {
									minItems += photos.length();
								}
							}
						}
						maxItems = minItems;
					} else {
						minItems = maxItems = 0;
					}
					// getString throws when articleCode is missing, so a gifting project without
					// it ends in the error callback; with it, any code starting with "postcoll"
					// marks a poster.
					String articleCode= projectForImport.getString("articleCode");
					isPoster= (articleCode == null)?false:articleCode.startsWith("postcoll");
				} else {
					minItems = projectForImport.has("minPages")?projectForImport.getInt("minPages"):0;
					maxItems = projectForImport.has("maxPages")?projectForImport.getInt("maxPages"):0;
				}
				imageToReplaceIndex= args.getInt(2);
				showCalnenexChannel= args.getBoolean(3);
				selectedOrientation = args.getString(4);
				countableMarkers = args.getBoolean(5);
				showSelectAllBtn = args.getBoolean(6);
				warningOnExit = args.getBoolean(7);
				multiplier= args.getInt(8);
				// Uses an empty string instead of null when the project has no forzaPariDispari
				// value.
				forceEvenOdd= (projectForImport.has("forzaPariDispari"))?projectForImport.getString("forzaPariDispari"):"";
				// Set on the static field before permission checks, so the browser activity can
				// read the orientation when it starts.
				BrowserActivity.startOrientation = selectedOrientation;
				checkPermissionsForBrowseGallery();
				return true;
		    } else if (action.equals("checkHresPersistence")) {
		    	hresList= args.getJSONArray(0);
		    	checkImageFormat= args.getBoolean(1);
		    	checkPermissionsForCheckHresPersistence();
		    	return true;
		    } else if (action.equals("getGalleryThumbnail")) {
		    	// Arguments are unique id, high-resolution path, cache folder, target size, filter
		    	// name, social service, social thumbnail URL and a flag; the path and the flag are
		    	// passed on but not used by getGalleryThumbnail.
		    	getGalleryThumbnail(args.getString(0), args.getString(1), args.getString(2), args.getInt(3), args.getString(4), args.getString(5), args.getString(6), args.getBoolean(7), callback);
		    	return true;
		    } else if (action.equals("generateImageForUpload")) {
		    	// The fourth and fifth arguments are optional: Glide resizing defaults to false
		    	// and JPEG quality defaults to 92.
		    	generateImageForUpload(args.getString(0), args.getInt(1), args.getInt(2), callbackContext, (args.length() > 3)?args.getBoolean(3):false, (args.length() > 4)?args.getInt(4):92);
		    	return true;
		    } else if ("getTemporaryImagePath".equals(action)) {
		    	getTemporaryImagePath(args.getString(0), args.getString(1), callback);
		    	return true;
		    } else if ("getGalleryState".equals(action)) {
		    	getGalleryState(callbackContext);
		    	return true;
		    } else if ("saveGalleryState".equals(action)) {
		    	saveGalleryState(args.getInt(0), args.getJSONObject(1), args.getInt(2), args.getString(3), callbackContext);
		    	return true;
		    }
		} catch (Exception e) {
			Log.d("ImageUtilsError", "Errore plugin - action: " + action + " - args: " + args.toString());
			e.printStackTrace();
			callback.error("ImageUtilsError - Errore plugin - action: " + action + " - args: " + args.toString() + "\nEccezione: " + e.getMessage() + "\ntrace:\n" + Log.getStackTraceString(e));
		}
	    // Unknown actions, and actions whose handling threw, return false, which Cordova reports
	    // to JavaScript as an invalid action.
	    return false;
	 
	}
	
	private void getGalleryState(final CallbackContext callbackContext) {
		// The state is usable only with a positive project id and non-blank navigation parameters;
		// otherwise the error carries an object describing which part was missing.
		if (browseGalleryState == null || browseGalleryState.projectId < 1 || browseGalleryState.navigationParams == null || browseGalleryState.navigationParams.trim().isEmpty()) {
			JSONObject emptyData = new JSONObject();
			try {
				emptyData.put("msg", "emptyState");
				emptyData.put("galleryState", browseGalleryState == null?"EMPTY":"initted object");
				emptyData.put("projectId", browseGalleryState == null?"NULL":browseGalleryState.projectId);
				emptyData.put("navigationParams", browseGalleryState == null?"NULL":browseGalleryState.navigationParams);
				callbackContext.error(emptyData);
			} catch (JSONException e) {
				System.out.println(e.getMessage() + "\n" + Log.getStackTraceString(e));
		    	ThreadSafeRaven.capture(cordova.getActivity(), e);
				callbackContext.error("failed to get emptyState error");
			}			
			return;
		}
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
            	// Rows are read off the UI thread and split by workspace list type into three
            	// arrays, each element getting its projectId added; rows of any other type are
            	// left out of the reply.
            	List<ProjectImage> images = projectImagesDao.getByProjectId(browseGalleryState.projectId);
            	JSONArray projectImages = new JSONArray();
            	JSONArray tmpImagesToAdd = new JSONArray();
            	JSONArray tmpImagesToRemove = new JSONArray();
            	try {
					for (ProjectImage image: images) {
						JSONObject struct = new JSONObject(image.jsonStructure);
						struct.put("projectId", image.projectId);
						int workspaceListType = image.workspaceListType.getCode();
						if (workspaceListType == ProjectImage.WorkspaceListType.PROJECT_IMAGE.getCode()) {
							projectImages.put(struct);
						} else if (workspaceListType == ProjectImage.WorkspaceListType.TEMPORARY_TOADD.getCode()) {
							tmpImagesToAdd.put(struct);
						} else if (workspaceListType == ProjectImage.WorkspaceListType.TEMPORARY_TOREMOVE.getCode()) {
							tmpImagesToRemove.put(struct);
						}
					}
    				JSONObject result = new JSONObject();
    				result.put("projectId", browseGalleryState.projectId);
    				result.put("imageToReplaceId", browseGalleryState.imageToReplaceId);
    				result.put("navigationParams", browseGalleryState.navigationParams);
    				result.put("projectImages", projectImages);
    				result.put("tmpImagesToAdd", tmpImagesToAdd);
    				result.put("tmpImagesToRemove", tmpImagesToRemove);
    				callbackContext.success(result);
				} catch (JSONException e) {
					System.out.println(e.getMessage() + "\n" + Log.getStackTraceString(e));
			    	ThreadSafeRaven.capture(cordova.getActivity(), e);
					callbackContext.error("Failed to get gallery state - json error");
				}
            }
        });					
	}

	/**
	 * Parsing all three arrays happens before anything is deleted, so malformed input leaves the
	 * stored rows and browseGalleryState unchanged; a missing array key throws JSONException and
	 * takes that path.
	 */
	private void saveGalleryState(final int projectId, final JSONObject selectionWorkspace, final int imageToReplaceId, final String navigationParams, final CallbackContext callback) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
            	try {
	            	redareaSuiteDatabase.runInTransaction(new Runnable() {

						@Override
						public void run() {
							List<ProjectImage> images= new ArrayList<>();
			            	try {
		            			Map<ProjectImage.WorkspaceListType, JSONArray> listsMap = new HashMap<>();
		            			// The request keys tempSelectionAdd and tempSelectionRemove are
		            			// stored as TEMPORARY_TOADD and TEMPORARY_TOREMOVE, and
		            			// getGalleryState returns them as tmpImagesToAdd and
		            			// tmpImagesToRemove.
		            			listsMap.put(ProjectImage.WorkspaceListType.PROJECT_IMAGE, selectionWorkspace.getJSONArray("projectImages"));
		            			listsMap.put(ProjectImage.WorkspaceListType.TEMPORARY_TOADD, selectionWorkspace.getJSONArray("tempSelectionAdd"));
		            			listsMap.put(ProjectImage.WorkspaceListType.TEMPORARY_TOREMOVE, selectionWorkspace.getJSONArray("tempSelectionRemove"));
		            			for (Map.Entry<ProjectImage.WorkspaceListType, JSONArray> current: listsMap.entrySet()) {
			            			JSONArray currentArray = current.getValue();
			            			if (currentArray != null) {
				            			for (int index = 0; index < currentArray.length(); index++) {
				            				JSONObject current1 = currentArray.getJSONObject(index);
				            				ProjectImage dbImage= new ProjectImage();
				            				dbImage.jsonStructure= current1.toString();
				            				dbImage.projectId= projectId;
				            				dbImage.workspaceListType= current.getKey();
				            				images.add(dbImage);
				            			}
			            			}
		            			}
								
							} catch (JSONException e) {
								System.out.println(e.getMessage() + "\n" + Log.getStackTraceString(e));
								final HashMap<String, String> data = new HashMap<String, String>();		
				            	data.put("projectId", projectId+"");		
				            	data.put("imageToReplaceId", imageToReplaceId+"");
				            	data.put("navigationParams", navigationParams);
				            	data.put("selectionWorkspace", selectionWorkspace.toString());
						    	ThreadSafeRaven.addBreadcrumb(cordova.getActivity(), "Malformed saveGalleryState Input", data);
						    	ThreadSafeRaven.capture(cordova.getActivity(), e);
								callback.error("Malformed saveGalleryState Input");
								return;
							}
							// for safety, delete previous rows
		            		projectImagesDao.deleteAll();
							projectImagesDao.insertAll(images);
							// The in-memory state is replaced only after the rows are written, so
							// getGalleryState never points at a project whose rows were not saved.
							browseGalleryState = new GalleryState(projectId, imageToReplaceId, navigationParams);
							callback.success();
						}
		            });
				} catch (Exception e) {
					System.out.println(e.getMessage() + "\n" + Log.getStackTraceString(e));
			    	ThreadSafeRaven.capture(cordova.getActivity(), e);
					callback.error("Failed to save gallery state");
				}
            }
        });
	}

	/**
	 * Acts only while a thumbnail request is still running: clearing its Glide target cancels the
	 * load, and the pending thumbnail call is answered with CANCELLED_ERROR.
	 */
	private void stopGetThumbnailThread() {
		if (getThumbnailCallback != null && getThumbnailThread != null && !getThumbnailThread.isDone()) {
			Glide.with(cordova.getContext()).clear(getThumbnailThread);
			getThumbnailCallback.error(CANCELLED_ERROR);
		}
	}

	private void getGalleryThumbnail(final String uniqueId, final String hresPath, final String cachePath, final int targetSize, final String filterName, 
			final String socialService, final String socialThumbUrl, final boolean callbackWithThumbnails, 
			final CallbackContext callback) {
		getThumbnailCallback = callback;
		getThumbnailThread = null;
		boolean filterEnabled = filterName != null && filterName.trim().length() > 0 && Arrays.asList(AVAILABLE_FILTERS).contains(filterName);
		String unfilteredThumbPath = stripFileProtocol(cachePath+uniqueId+"_"+targetSize+".jpg");
		String thumbPath = (filterEnabled)?stripFileProtocol(cachePath+uniqueId+"_"+targetSize+"_"+filterName.toLowerCase()+".jpg"):unfilteredThumbPath;
		boolean socialEnable = socialService != null && socialService.trim().length() > 0 && socialThumbUrl != null && socialThumbUrl.trim().length() > 0 && !"null".equals(socialService) && !"null".equals(socialThumbUrl);
		if (socialEnable) {
			// With a social source the service name goes before the size, so service "abc" gives
			// "/c/42_abc_300.jpg" and "/c/42_abc_300_k1.jpg", keeping these files apart from the
			// gallery ones.
			unfilteredThumbPath= stripFileProtocol(cachePath+uniqueId+"_"+socialService.toLowerCase()+"_"+targetSize+".jpg");
			thumbPath= stripFileProtocol(cachePath+uniqueId+"_"+socialService.toLowerCase()+"_"+targetSize+((filterEnabled)?"_"+filterName.toLowerCase():"")+".jpg");
		}
		File generatedFile = new File(thumbPath);
		String localImagePath = null;
		if (generatedFile.exists()) {
			callback.success("file://"+thumbPath);
		} else {
			// A social thumbnail without a filter needs no processing, so its remote URL is
			// returned as is and nothing is written to the cache.
			if (socialEnable && !filterEnabled) {
				callback.success(socialThumbUrl);
				return;
			}
			// When a filter is asked for and the unfiltered thumbnail is already cached, that
			// small file becomes the source instead of decoding the original picture again.
			if (filterEnabled && new File(unfilteredThumbPath).exists()) {
				localImagePath = unfilteredThumbPath;
			}
			final Activity activity = cordova.getActivity();
			RequestOptions options = new RequestOptions()
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.skipMemoryCache(true);
			// The request stays at original size unless a MediaStore source is larger than
			// targetSize on either side; cached and social sources are never measured, so they
			// load at their own size.
			int targetThumbDim = Target.SIZE_ORIGINAL;
			Uri imageURI = null;
			if (!socialEnable && localImagePath == null) {
				// The unique id is treated as a MediaStore row id; text that is not a number
				// throws here and is reported by the catch in execute.
				Long uniqueIdLong = Long.valueOf(uniqueId);
				imageURI = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uniqueIdLong);
				try (ParcelFileDescriptor pfd =
						cordova.getActivity().getContentResolver().openFileDescriptor(imageURI, "r")) {
					BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
					// Decoding with inJustDecodeBounds reads only the header to fill width and
					// height, without allocating the pixel buffer.
					bmpFactoryOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, bmpFactoryOptions);
					int width = bmpFactoryOptions.outWidth;
					int height = bmpFactoryOptions.outHeight;
					if (width > targetSize || height > targetSize) {
						targetThumbDim = targetSize;
						// CustomFitCenter then scales the bitmap into a targetSize square while
						// keeping its aspect ratio, for example 4000x3000 with size 300 becomes
						// 300x225.
						options = options.transform(new CustomFitCenter());
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
			    	ThreadSafeRaven.capture(cordova.getActivity(), e);
					callback.error("Could not generate thumbnail for image "+" " + imageURI.toString() + " - not found");
					return;
				} catch (IOException e) {
					e.printStackTrace();
					e.printStackTrace();
			    	ThreadSafeRaven.capture(cordova.getActivity(), e);
					callback.error("Could not generate thumbnail for image "+" " + imageURI.toString() + " - I/O error");
					return;
				}
			}
			String loadingGlidePath = null;
			// Both caches are off, so each thumbnail is decoded fresh; the only caching is the
			// JPEG files this method writes itself.
			RequestBuilder<Bitmap> requestBuilder = Glide.with(cordova.getActivity()).asBitmap().apply(options);
			if (imageURI != null) {
				loadingGlidePath= imageURI.toString();
				requestBuilder = requestBuilder.load(imageURI);
			} else {
				if (socialEnable && localImagePath == null) {
					// thumbnail is from social
					loadingGlidePath = socialThumbUrl;
				} else if (localImagePath != null) {
					// unfiltered thumbnail already cached
					loadingGlidePath = localImagePath;
				}
				requestBuilder = requestBuilder.load(loadingGlidePath);
				
			}
			final String debugLoadingGlidePath = loadingGlidePath;
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>> GLIDE TARGET SIZE <<<<<<<<<<<<<<<<<<<<<<<<<<");
			System.out.println(targetThumbDim);
			final String _unfilteredThumbPath = unfilteredThumbPath;
			final String _thumbPath = thumbPath;
			RequestListener<Bitmap> listener = new RequestListener<Bitmap>() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
					System.out.println("ImageUtilsPlugin.getGalleryThumbnail: " + ((e != null)?e.getMessage():"NULL EXCEPTION"));
					if (e != null) {
						e.printStackTrace();
				    	ThreadSafeRaven.capture(activity, e);
					}
			    	callback.error("Could not generate thumbnail for image "+" " + debugLoadingGlidePath);
			        return false;
				}
				
		        @Override
		        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
		        	Bitmap thumbnailBitmap = resource;
		        	// The unfiltered bitmap is saved first at JPEG quality 70, which lets a later
		        	// call with another filter reuse it through the check above; if
		        	// getFilteredBitmap then returns null, the save in
		        	// saveAndReturnGalleryThumbnail throws and reports an error.
		        	if (filterEnabled) {
		        		// save the unfiltered bitmap before applying the filter
			        	try {
			        		OutputStream fos = new FileOutputStream(_unfilteredThumbPath);
			        		resource.compress(Bitmap.CompressFormat.JPEG, 70, fos);
					        fos.flush();
					        fos.close();
				            thumbnailBitmap= getFilteredBitmap(resource, filterName);
			        	} catch (OutOfMemoryError e) {
			        		String msg = "OUT OF MEMORY saving unfiltered thumbnail for image " + debugLoadingGlidePath + ": " + e.getMessage() + "\n" + Log.getStackTraceString(e);
			        		Log.d("getGalleryThumbnail", msg);
					    	ThreadSafeRaven.capture(activity, "Errore generazione thumbnail non filtrata con Glide: OUT OF MEMORY");
					    	ThreadSafeRaven.capture(activity, e);
					    	callback.error(msg);
					    	return false;
			        	} catch (Exception e) {
			        		String msg = "Error saving unfiltered thumbnail for image " + debugLoadingGlidePath + ": " + e.getMessage() + "\n" + Log.getStackTraceString(e);
			        		Log.d("getGalleryThumbnail", msg);
					    	ThreadSafeRaven.capture(activity, "Errore generazione thumbnail non filtrata con Glide");
					    	ThreadSafeRaven.capture(activity, e);
					    	callback.error(msg);
					    	return false;
			        	}
		        	}
		        	saveAndReturnGalleryThumbnail(_thumbPath, generatedFile, thumbnailBitmap, uniqueId, callback);
					// Returning false from the listener lets Glide go on to deliver the bitmap to
					// the future target as usual.
					return false;
		        }
		    };
			// The future target is kept so stopGetThumbnailThread can cancel it; width and height
			// are both targetThumbDim, so the size limit is a square box.
			getThumbnailThread= requestBuilder.listener(listener).submit(targetThumbDim, targetThumbDim);
		}
	}

	/**
	 * Rotates the whole bitmap by the given angle through a Matrix; createBitmap sizes the result
	 * to hold the rotated image, so the requested output width and height are not used.
	 */
	private class RotateTransformation extends BitmapTransformation {
		private static final String ID = "it.calnenex.phototeller.plugins.ImageUtils.RotateTransformation";
		private final byte[] ID_BYTES = ID.getBytes(CHARSET);

	    private float rotateRotationAngle = 0f;

	    public RotateTransformation(Context context, float rotateRotationAngle) {

	        this.rotateRotationAngle = rotateRotationAngle;
	    }

	    @Override
	    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

	        Matrix matrix = new Matrix();

	        matrix.postRotate(rotateRotationAngle);

	        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
	    }

	    @Override
	    public void updateDiskCacheKey(MessageDigest messageDigest) {
	    	messageDigest.update(ID_BYTES);
	    }
	}

	/**
	 * Leaves bitmaps that already fit the requested box untouched, so small images are never
	 * scaled up, and passes larger ones to the normal FitCenter scaling.
	 */
	private class CustomFitCenter extends FitCenter {
		private static final String ID = "it.calnenex.phototeller.plugins.ImageUtils.CustomFitCenter";
		private final byte[] ID_BYTES = ID.getBytes(CHARSET);

		@Override
		protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
			if (toTransform.getHeight() <= outHeight && toTransform.getWidth() <= outWidth) {
				return toTransform;
			}
			return super.transform(pool, toTransform, outWidth, outHeight);
		}

		/**
		 * Any two instances are equal and share one fixed hash code, so Glide treats them as the
		 * same transformation when it compares requests.
		 */
		@Override public boolean equals(Object o) {
			return o instanceof CustomFitCenter;
		}

		@Override public void updateDiskCacheKey(MessageDigest messageDigest) {
			messageDigest.update(ID_BYTES);
		}

		@Override public int hashCode() {
			return 1233160966;
		}
	}
	
	/**
	 * Maps the filter name to a lookup-table drawable found by resource name at run time and
	 * applies it with a GPUImage lookup filter; on OutOfMemoryError the result stays null and null
	 * is returned.
	 */
	private Bitmap getFilteredBitmap(Bitmap originalBitmap, String filterType) {
    	Activity context = cordova.getActivity();
        GPUImage filter = new GPUImage(context);
        filter.setImage(originalBitmap);
        GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
        GPUImageToneCurveFilter contrast = new GPUImageToneCurveFilter();
        int lutResource= 0;
        Resources appResources= cordova.getActivity().getResources();
    	switch (filterType) {
    		case FILTER_CHEST:
    			lutResource= appResources.getIdentifier("chest_lut", "drawable", cordova.getActivity().getPackageName());
    			break;
    		case FILTER_BLACK_AND_WHITE:
    			lutResource= appResources.getIdentifier("bw_lut", "drawable", cordova.getActivity().getPackageName());
    			break;
    		case FILTER_FOOD:
    			lutResource= appResources.getIdentifier("food_lut", "drawable", cordova.getActivity().getPackageName());
    			break;
    		case FILTER_K1:
    			lutResource= appResources.getIdentifier("k1_lut", "drawable", cordova.getActivity().getPackageName());
    			break;
    		case FILTER_LITHO:
    			lutResource= appResources.getIdentifier("litho_lut", "drawable", cordova.getActivity().getPackageName());
    			break;
    		case FILTER_MELLOW:
    			lutResource= appResources.getIdentifier("mellow_lut", "drawable", cordova.getActivity().getPackageName());
    			break;
    		case FILTER_ORCHID:
    			lutResource= appResources.getIdentifier("orchid_lut", "drawable", cordova.getActivity().getPackageName());
    			break;
    		case FILTER_SEPIA_HIGH:
    			lutResource= appResources.getIdentifier("sepiahigh_lut", "drawable", cordova.getActivity().getPackageName());
    			break;
    		case FILTER_SOFT:
    			lutResource= appResources.getIdentifier("soft_lut", "drawable", cordova.getActivity().getPackageName());
    			break;
    		case FILTER_SUNSET:
    			lutResource= appResources.getIdentifier("sunset_lut", "drawable", cordova.getActivity().getPackageName());
    			break;
    		case FILTER_1920:
    			lutResource= appResources.getIdentifier("ad1920_lut", "drawable", cordova.getActivity().getPackageName());
    			break;
    	}
        // The lookup table is decoded from the app resources on every call, so each filtered
        // thumbnail pays for one extra bitmap decode.
        lookupFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), lutResource));
        filter.setFilter(lookupFilter);

        Bitmap result = null;
        try {
        	result = filter.getBitmapWithFilterApplied();
        } catch (OutOfMemoryError e) {
        }
        return result;
    }
	
	/**
	 * Copies the raw bytes of a MediaStore image into a new cache file named with the id and the
	 * current milliseconds, so repeated calls never overwrite each other, and returns the copy's
	 * path with the decoded width and height.
	 */
	private void getTemporaryImagePath(final String imageUri, final String hresPath, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
    			Uri imageURI = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.valueOf(imageUri));
				try (ParcelFileDescriptor pfd = cordova.getActivity().getContentResolver().openFileDescriptor(imageURI, "r")) {
					try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
						BitmapFactory.Options bmpFactoryOptions= new BitmapFactory.Options();
						bmpFactoryOptions.inJustDecodeBounds = true;
			            BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, bmpFactoryOptions);
			            int width = bmpFactoryOptions.outWidth;
			            int height = bmpFactoryOptions.outHeight;
			            // A header that cannot be decoded leaves width or height below 1, and such
			            // images are rejected before any bytes are copied.
			            if (width < 1 || height < 1) {
			            	callbackContext.error("Could not get size of image with id " + imageUri);
			            	return;
			            }

						try (FileInputStream inputStream= new FileInputStream(pfd.getFileDescriptor())) {
							// The read buffer is sized to the whole file when its size is known,
							// so most files are copied in a single read; an unknown size of 0 or
							// less falls back to 4096-byte reads.
							int inputSize= (int) pfd.getStatSize();
							if (inputSize <= 0) {
								inputSize= 4096;
							}
							byte[] data = new byte[inputSize];
							int numBytesRead = 0;
							while ((numBytesRead = inputStream.read(data)) > -1) {
								os.write(data, 0, numBytesRead);
							}
						    byte[] imageData = os.toByteArray();
						    File tmp = new File(cordova.getActivity().getCacheDir(), "temp_" +imageUri+"_"+((new Date()).getTime())+ ".jpg");
						    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmp))) {
						    	bos.write(imageData);
						    	bos.flush();						    	
						    }
						    JSONObject res = new JSONObject();
						    res.put("hresPath", tmp.getAbsolutePath());
						    res.put("width", width);
						    res.put("height", height);
						    callbackContext.success(res);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						callbackContext.error("Could not get hres metadata of image with id " + imageUri);
					}
				} catch (FileNotFoundException e) {					
					e.printStackTrace();
					callbackContext.error("Image id " + imageUri + " not found");
				} catch (IOException e) {
					e.printStackTrace();
				    ThreadSafeRaven.capture(cordova.getContext(), e);
					callbackContext.error("Error copying mage with id " + imageUri);
				}
            }        	
		});

	}
	
	private String stripFileProtocol(String uri) {
		if (uri != null && uri.startsWith("file://")) {
			uri = uri.substring(7);
		}
		return uri;
	}

	@Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {		
		// For browsing, only the READ_EXTERNAL_STORAGE result decides whether to go on; a denied
		// ACCESS_MEDIA_LOCATION is ignored, and the loop stops at the first denied read result.
		if (requestCode == CHECK_BROWSE_GALLERY_PERMISSION) {
			boolean hasPermission = true;			
			for (int i = 0; hasPermission && i < permissions.length; i++) {
				if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
					hasPermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;					
				}
			}
			if (!hasPermission) {
				callback.error("picturePermissionDenied");
			} else {
				browseGalleryPictures();
			}
		} else if (requestCode == CHECK_CHECK_HRES_PERSISTANCE_PERMISSION) {
			// The persistence check asks for a single permission, so only the first result is
			// examined; an empty result array counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				checkHresPersistence();
			} else {
				callback.error("checkPicturePermissionDenied");									
			}
		}
	}

	/**
	 * Replaces the stored selection inside one transaction and starts the gallery activity only
	 * after the transaction ends; if any step throws, the transaction is rolled back, the error is
	 * reported and the activity is not started.
	 */
	private void browseGalleryPictures() throws JSONException {
		final Activity activity = cordova.getActivity();
		final Intent selectionPreviewActivity= new Intent(activity, GalleryBrowserActivity.class);
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
            	redareaSuiteDatabase.beginTransaction();
				try {
					// DELETE ALL SELECTION STATE ENTITIES
					pictureSelectionDao.deleteAll();
					// INSERT CURRENT PICTURE SELECTION
					PictureSelection pictureSelection= new PictureSelection();
					// The Cordova callback id ties the selection row to its item rows, and
					// onActivityResult uses it to fetch the items that were not removed.
					pictureSelection.callbackId= callback.getCallbackId();
					pictureSelection.countableMarkers= (countableMarkers)?1:0;
					pictureSelection.forceEvenOdd= forceEvenOdd;
					pictureSelection.imageToReplaceIndex= imageToReplaceIndex;
					pictureSelection.isPoster= (isPoster)?1:0;
					pictureSelection.maxItems= maxItems;
					pictureSelection.minItems= minItems;
					pictureSelection.multiplier= multiplier;
					pictureSelection.orientation= selectedOrientation;
					pictureSelection.projectType= projectType;
					pictureSelection.showCalnenexChannel= (showCalnenexChannel)?1:0;
					pictureSelection.showSelectAllBtn= (showSelectAllBtn)?1:0;
					pictureSelection.warningOnExit= (warningOnExit)?1:0;					
					
					HashMap<String, String> crashData= new HashMap<String, String>();
					crashData.put("pictureSelection.callbackId", pictureSelection.callbackId);
			    	ThreadSafeRaven.addBreadcrumb(cordova.getActivity(), "ImageUtils.setCurrentSelection", crashData);

					pictureSelectionDao.insert(pictureSelection);
					
					// INSERT ITEMS IN SELECTION
					List<ItemInSelection> currentList= new ArrayList<>();
					for (int i = 0; i < itemsInSelection.length(); i++) {
						ItemInSelection current= new ItemInSelection();
						current.callbackId= pictureSelection.callbackId;
						// Positions start at 1, and newGalleryEntry 0 marks each item as
						// preselected, so onActivityResult can return its stored JSON instead of
						// building a new one.
						current.positionInSelection= i+1;
						JSONObject jsonObj= itemsInSelection.getJSONObject(i);
						current.uniqueId= jsonObj.getString("uniqueId");
						if (jsonObj.has("social")) {
							current.social= (jsonObj.getBoolean("social"))?1:0;
						}
						current.preselectionObjectJson= jsonObj.toString();
						current.newGalleryEntry= 0;
						currentList.add(current);
					}
					if (currentList.size() > 0) {
						itemInSelectionDao.insertAll(currentList);
					}					
					redareaSuiteDatabase.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
			    	ThreadSafeRaven.capture(cordova.getContext(), e);
			    	callback.error("Could not initialize Room Orm db");
			    	return;
				} finally {
					redareaSuiteDatabase.endTransaction();						
				}
		    	cordova.startActivityForResult(ImageUtils.this, selectionPreviewActivity, BROWSE_GALLERY);				
            }
		});				
	}
	
	private void saveAndReturnGalleryThumbnail(String thumbPath, File generatedFile, Bitmap resource, String uniqueId, CallbackContext callback) {
		Log.d("ImageUtils", "getGalleryThumbnail) Saving thumbnail to path " + thumbPath);
        try {
        	OutputStream fos = new FileOutputStream(generatedFile);
        	resource.compress(Bitmap.CompressFormat.JPEG, 70, fos);
	        fos.flush();
	        fos.close();
	        callback.success("file://"+ thumbPath);
        } catch (Exception e) {
        	String msg = "Error saving thumbnail for image with id " + uniqueId + ": " + e.getMessage() + "\n" + Log.getStackTraceString(e);
        	Log.d("getGalleryThumbnail", msg);
            callback.error(msg);
        }
	}
	
	/**
	 * Loads the source with Glide, fits it inside targetW x targetH while keeping its aspect
	 * ratio, and writes it as "upload_" plus the file name under files/Documents; this path
	 * answers with a plain path string, unlike the JSON object from the BitmapFactory path.
	 */
	private void imageResizeWithGlide(int targetW, int targetH, String uri, String path, String fileName, CallbackContext callback, int jpgCompression) {
		final Activity activity = cordova.getActivity();
		RequestOptions options= new RequestOptions()
				.fitCenter()
				.override(targetW, targetH)
				// Default disk strategy to not cache local files
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.skipMemoryCache(true);
			
		Glide.with(activity).asBitmap().apply(options)
			.load(uri)
			.listener(new RequestListener<Bitmap>() {	
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target,
						boolean isFirstResource) {
					ThreadSafeRaven.capture(activity, e);
					System.out.println("ImageUtilsPlugin.generateImageForUpload: " + e.getMessage());
					e.printStackTrace();
					callback.error("Impossibile effettuare resize");
					return false;
				}
				
		        @Override
		        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
		        	System.out.println("########################### BITMAP SHOULD BE RESIZED #########################");
		        	System.out.println(resource.getWidth() + "x"+resource.getHeight()+", TARGET IS "+targetW+"x"+targetH);
		        	FileOutputStream out = null;
		            try {
		            	// Bitmap compression writes no EXIF, so the source orientation is read
		            	// first and copied into the new file afterwards; without this step,
		            	// rotated photos would be uploaded unrotated.
		            	ExifInterface interf = new ExifInterface(path);
		            	String outPath = "upload_" + fileName;
                        File filesDir= new File(cordova.getActivity().getFilesDir(), "Documents");
                        filesDir.mkdirs();
                        File outFile= new File(filesDir, outPath);
                        outPath= outFile.getPath();
		                Log.d("ImageUtils", "generateImageForUpload) Saving resized image to path " + outPath);
		                out = new FileOutputStream(outFile);
		                resource.compress(Bitmap.CompressFormat.JPEG, jpgCompression, out);
		                String orientation = interf.getAttribute(ExifInterface.TAG_ORIENTATION);
		                if (orientation != null) {
		                	ExifInterface interf2= new ExifInterface(outPath);
		                	interf2.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
		                	interf2.saveAttributes();
		                }		                
		                out.flush();
		                File picturesFolder= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		                System.out.println("PICTURES DIR  " + picturesFolder.getPath() + " exists? "+picturesFolder.exists()+", is dir? "+picturesFolder.isDirectory());
		                
		                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "debug");
		                if (!directory.exists() || !directory.isDirectory()) {
			                directory.mkdir();
		                }
		                callback.success(outPath);
		            } catch (Exception e) {
		            	Log.e("ImageUtils", "generateImageForUpload) Errore durante la generazione dell'immagine per l'upload: " + e.getMessage());
						e.printStackTrace();
			    		final String msg = "Errore durante il resize dell'immagine "+uri+" per l'upload";
				    	callback.error(msg);
		            } catch (OutOfMemoryError e) {
		            	Log.d("ImageUtilsPlugin", "generateImageForUpload) Out of memory while processing image");
						e.printStackTrace();
				    	final String msg= "Memoria insufficiente ad elaborare le immagini";
				    	callback.error(msg);
		            } finally {
		                if (out != null) {
		                	try {
		                		out.close();
		                	} catch (Exception e) {}
		                }
		            }
		            return false;
		        }

			}
		).into(
				new Target<Bitmap>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onStop() {
					}

					@Override
					public void onDestroy() {
					}

					@Override
					public void onLoadStarted(Drawable placeholder) {
					}

					@Override
					public void onLoadFailed(Drawable errorDrawable) {
					}

					@Override
					public void onResourceReady(Bitmap resource,
							Transition<? super Bitmap> transition) {
					}

					@Override
					public void onLoadCleared(Drawable placeholder) {
					}

					@Override
					public void getSize(SizeReadyCallback cb) {
					}

					@Override
					public void setRequest(Request request) {
					}

					@Override
					public Request getRequest() {
						return null;
					}

					@Override
					public void removeCallback(SizeReadyCallback cb) {
					}
				}
		);
	}

	private void generateImageForUpload(final String _uri, final int targetW, final int targetH, final CallbackContext callback, final boolean forceGlideResize, final int jpgCompression) {
		final String uri;
		Log.d("ImageUtils", "generateImageForUpload) generate image for upload of URI: " + _uri);
    	String fName;
    	String tempPathName= stripFileProtocol(_uri);
		int index = tempPathName.lastIndexOf(File.separator);
		if( index < 0) {
			fName= tempPathName;
		} else {
			fName = tempPathName.substring(index+1, tempPathName.length());
		}
		File file = new File(tempPathName);
		if (!file.exists()) {
			 uri = _uri;
		} else {
			 uri = tempPathName;
		 }
        
		final String path= uri;
		// With forceGlideResize the Glide path handles the whole request, and the memory checks
		// below are skipped.
		if (forceGlideResize) {
			imageResizeWithGlide(targetW, targetH, uri, path, fName, callback, jpgCompression);
			return;
		}
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
            	Bitmap bitmap = null;
                OutputStream out = null;
            	try {
	            	Log.d("ImageUtils", "generateImageForUpload) Reading high resolution image data");
	            	// retrieve the size of the image. This won't load the image in ram
	            	BitmapFactory.Options opts = new BitmapFactory.Options();
	            	opts.inJustDecodeBounds = true;
	            	BitmapFactory.decodeFile(path, opts);
	            	int rawH = opts.outHeight;
	            	int rawW = opts.outWidth;
	            	
	            	Thread.sleep(1000);	            	
		            // The free heap is max heap minus current heap in MiB, limited by the system's
		            // free RAM; for example max 256 and current 96 give 160, and with 1200 MiB
		            // free RAM the lower value 160 is kept.
		            double maxHeapSize = Runtime.getRuntime().maxMemory() / (1024 * 1024);
					Log.d("ImageUtils", "generateImageForUpload) MAX HEAP SIZE: " + maxHeapSize);
		            double heapSize = Runtime.getRuntime().totalMemory() / (1024 * 1024);
					Log.d("ImageUtils", "generateImageForUpload) CURRENT HEAP SIZE: " + heapSize);
					long heapAvailableSize = (long) (maxHeapSize - heapSize);
					Log.d("ImageUtils", "generateImageForUpload) AVAILABLE HEAP SIZE: " + heapAvailableSize);
					// Check RAM			        	
    				android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
    				android.app.ActivityManager activityManager = (android.app.ActivityManager) cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
    				activityManager.getMemoryInfo(mi);
    				long availableRAM = mi.availMem / 1048576L;	    				
					Log.d("ImageUtils", "generateImageForUpload) AVAILABLE RAM SIZE: " + availableRAM);
	    			availableRAM = Math.min(heapAvailableSize, availableRAM);
	            	// Below 20 MiB the request fails at once; otherwise a decoded bitmap may use
	            	// at most half of what is free, 80 MiB in the example above.
	            	if (availableRAM < 20) {
						Log.d("ImageUtils", "generateImageForUpload) Low memory available: " + availableRAM);
				    	final String errorMsg = "Memoria insufficiente ad elaborare le immagini";
				    	callback.error(errorMsg);
	            		return;
	            	}
	            	
	            	long maxBitmapSize= availableRAM/2;
					Log.d("ImageUtils", "generateImageForUpload) Calculated max bitmap size: " + maxBitmapSize);
	            	// The estimate is 4 bytes per pixel in whole MiB: 4000x3000 gives 48,000,000
	            	// bytes, or 45, which fits in 80, while 8000x6000 gives 183 and is refused.
	            	double imageSize= rawW * rawH * 4 / 1048576L;	            	
					Log.d("ImageUtils", "generateImageForUpload) Raw image - w: " + rawW + ", h:" + rawH + ", estimated bitmap size (mb): "+imageSize);
	            	if (imageSize > maxBitmapSize) {
						Log.d("ImageUtils", "generateImageForUpload) Bitmap size " + imageSize + " too big for available " + availableRAM);
				    	final String errorMsg = "Memoria insufficiente ad elaborare le immagini";
				    	callback.error(errorMsg);
	            		return;
	            	}

	            	// The image is decoded at full resolution, since the check above allowed it,
	            	// and then scaled to exactly targetW x targetH without filtering; the aspect
	            	// ratio is kept only if the caller passes proportional sizes.
	            	opts.inSampleSize= 1;
	            	opts.inJustDecodeBounds = false;
	            	
	            	Log.d("ImageUtils", "generateImageForUpload) Loading "+opts.outWidth+"x"+opts.outHeight+" high resolution image, sample size: " + opts.inSampleSize);
	                bitmap = BitmapFactory.decodeFile(path, opts);
	                
	                ExifInterface interf = new ExifInterface(path);
	                
	                bitmap = Bitmap.createScaledBitmap(bitmap, targetW, targetH, false);

		        	String outPath = "upload_" + fName;
                    File filesDir= new File(cordova.getActivity().getFilesDir(), "Documents");
                    filesDir.mkdirs();
                    File outFile= new File(filesDir, outPath);
                    outPath= outFile.getPath();
			        Log.d("ImageUtils", "generateImageForUpload) Saving resized image to path " + outPath + " with size " + bitmap.getWidth()+"x"+bitmap.getHeight());
	                out = new FileOutputStream(outFile);
	                bitmap.compress(Bitmap.CompressFormat.JPEG, jpgCompression, out);
	                String orientation = interf.getAttribute(ExifInterface.TAG_ORIENTATION);
	                if (orientation != null) {
	                	ExifInterface interf2= new ExifInterface(outPath);
	                	interf2.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
	                	interf2.saveAttributes();
	                }
	                out.flush();
	                out.close();
	                out= null;
	                File resultFile= new File(outPath);
	                // Success requires a non-empty output file; a missing or empty file is
	                // reported as a failed save with a hint to check disk space, and a good one
	                // returns outputPath, width and height.
	                if (resultFile.exists() && resultFile.isFile() && resultFile.length() >= 1) {
		                JSONObject result= new JSONObject();
		                result.put("outputPath", outPath);
		                result.put("width", bitmap.getWidth());
		                result.put("height", bitmap.getHeight());
		                callback.success(result);
	                } else {
				    	final String errorMsg = "Salvataggio file ridimensionato fallito - controllare lo spazio su disco";
				    	callback.error(errorMsg);
	                }
	            } catch (Exception e) {
	            	Log.e("ImageUtils", "generateImageForUpload) Errore durante la generazione dell'immagine per l'upload: " + e.getMessage());
					e.printStackTrace();
			    	ThreadSafeRaven.capture(cordova.getActivity(), e);
		    		final String msg = "Errore durante il resize dell'immagine "+_uri+" per l'upload";
			    	callback.error(msg);
	            } catch (OutOfMemoryError e) {
	            	Log.d("ImageUtilsPlugin", "generateImageForUpload) Out of memory while processing image");
					e.printStackTrace();
			    	callback.error("Memoria insufficiente ad elaborare le immagini");
	            } finally {
	            	if (bitmap != null) {
	            		bitmap.recycle();
	            	}
	                if (out != null) {
	                	try {
	                		out.close();
	                	} catch (Exception e) {}
	                }
	            }
            }        	
		});
	}
	
    /**
     * Rebuilds the URL through the multi-argument URI constructor, which quotes characters not
     * allowed in a URL such as spaces, and toASCIIString also encodes non-ASCII text; non-200
     * responses and undecodable bodies throw.
     */
    private Bitmap getBitmapFromUrl(String imageUrl) throws Exception {
    	URL url = new  URL(imageUrl);
    	URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());  
    	url = new  URL(uri.toASCIIString()); 		
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
        	throw new Exception("Response code " + responseCode + " from image " + imageUrl);
        }
        Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
        if (myBitmap == null) {
        	throw new Exception("Could not download image " + imageUrl);
        }
        return myBitmap;

    }
    
	/**
	 * Missing permissions are requested in one batch; ACCESS_MEDIA_LOCATION exists from Android Q
	 * and is needed for the unredacted EXIF location read in onActivityResult; if nothing is
	 * missing, browsing starts at once.
	 */
	private void checkPermissionsForBrowseGallery() throws JSONException {
		ArrayList<String> permissions= new ArrayList<>();
		// Check read permissions
		if (!cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {	
			if (!cordova.hasPermission(Manifest.permission.ACCESS_MEDIA_LOCATION)) {
				permissions.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
			}
		}
		if (permissions.size() > 0) {
			cordova.requestPermissions(this, CHECK_BROWSE_GALLERY_PERMISSION, permissions.toArray(new String[permissions.size()]));
		} else {
			browseGalleryPictures();
		}
    }
	
	private void checkPermissionsForCheckHresPersistence() {
		// Asks only for read access; the answer arrives in onRequestPermissionResult under the
		// persistence request code, which then runs the check.
		if (!cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            cordova.requestPermission(this, CHECK_CHECK_HRES_PERSISTANCE_PERMISSION,
                    Manifest.permission.READ_EXTERNAL_STORAGE);		
		} else {
			checkHresPersistence();
		}
    }
	
	@Override
	public void onRestoreStateForActivityResult(Bundle state,
			CallbackContext callbackContext) {
		// Rebuilds browseGalleryState from the keys written by onSaveInstanceState when Android
		// recreated the activity, keeping it only with a positive project id and non-null
		// navigation parameters.
		if (state != null) {
			System.out.println("[RedareaGalleryActivity] - ImageUtils.java onRestoreStateForActivityResult called !!!!!!!!restarted activity!!!!!!! - imageUtilsState saved: " + state.getString("imageUtilsState"));
			int savedGalleryProjectId = state.getInt("galleryStateProjectId");
			int savedGalleryImageToReplaceId = state.getInt("galleryStateImageToReplaceId");
			String savedGalleryNavigationParams = state.getString("galleryStateNavigationParams");
			if (savedGalleryProjectId > 0 && savedGalleryNavigationParams != null) {
				browseGalleryState = new GalleryState(savedGalleryProjectId, savedGalleryImageToReplaceId, savedGalleryNavigationParams);
			}
		}
		// Reattaching the restored callback lets the import result from onActivityResult still
		// reach JavaScript after the app process was recreated.
		callback= callbackContext;
	}

	@Override
	public void onResume(boolean multitasking) {
		System.out.println("[RedareaGalleryActivity] - ImageUtils.java onResume called");
	}

	@Override
	public Bundle onSaveInstanceState() {
		// Saves state only when a gallery state exists; the key names must match the ones read in
		// onRestoreStateForActivityResult.
		if (browseGalleryState != null) {
			System.out.println("[RedareaGalleryActivity] - ImageUtils.java onSaveInstanceState called !!!!!!!!activity put in the background!!!!!!!");
			Bundle b = new Bundle();
			b.putInt("galleryStateProjectId", browseGalleryState.projectId);
			b.putInt("galleryStateImageToReplaceId", browseGalleryState.imageToReplaceId);
			b.putString("galleryStateNavigationParams", browseGalleryState.navigationParams);
			return b;
		}
		return null;		
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		System.out.println("[RedareaGalleryActivity] - ImgeUtils.java onActivityResult called");
        Activity activity= cordova.getActivity();
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            if (requestCode == BROWSE_GALLERY) {
                // A cancelled result or a missing intent is answered with CANCELLED_ERROR; an OK
                // result is processed on the thread pool, because it reads the database and image
                // files.
                if (resultCode == Activity.RESULT_OK && intent != null) {
	                cordova.getThreadPool().execute(new Runnable() {
	                    @Override
	                    public void run() {
	                    	
	        				PictureSelection selection = null;
	        				List<ItemInSelection> selectedList = null;
        					// The latest selection row stands for the browse that just finished;
        					// if none exists, the import is reported as cancelled.
        					selection= pictureSelectionDao.getLast();
        					if (selection == null) {
        						callback.error(CANCELLED_ERROR);
        						return;
        					}
        					selectedList = itemInSelectionDao.getNotRemoved(selection.callbackId);
	                    	int selectionSize = (selectedList != null)?selectedList.size():0;
	                    	progressPercent = 0;
	                    	// The progress dialog is shown only when there is at least one item;
	                    	// any earlier dialog is dismissed first, so only one stays on screen.
	                    	if (selectionSize > 0) {
	                    		activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										progressDialog= new Dialog(activity);
										
									    Resources res = activity.getResources();
									    final String packageName = activity.getPackageName();
									    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

									    int loadingIndicatorLayout = res.getIdentifier("loading_indicator", "layout", packageName);
									    LayoutInflater inflater = LayoutInflater.from(activity);
									    View inflatedView = inflater.inflate(loadingIndicatorLayout, null);

									    // The dialog style is the theme name from the
									    // redareasuite_theme string plus "Theme"; its
									    // loadingIndicatorBackgroundColor attribute colours the
									    // container, defaulting to transparent, while the window
									    // background is white.
									    String loadingStyle = res.getString(res.getIdentifier("redareasuite_theme", "string", packageName))+"Theme";
									    int loadingBkgStyle = res.getIdentifier("loadingIndicatorBackgroundColor", "attr", packageName);
									    int styleId = res.getIdentifier(loadingStyle, "style", packageName);
									    TypedArray a = activity.getTheme().obtainStyledAttributes(styleId, new int[]{loadingBkgStyle});
									    int loadingBackgroundColor= a.getColor(0, Color.TRANSPARENT);
									    a.recycle();
									    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

									    int textId = res.getIdentifier("text", "id", packageName);
									    loadingMessage = inflatedView.findViewById(textId);
									    
									    inflatedView.findViewById(res.getIdentifier("loadingIndicatorContainer", "id", packageName)).setBackgroundColor(loadingBackgroundColor);

									    progressDialog.setContentView(inflatedView);
									    progressDialog.setCancelable(false);
									    // The dialog is shown only while the activity is alive;
									    // isDestroyed exists only from API 17, so older versions
									    // check isFinishing alone.
									    if (!activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {									    	
									    	progressDialog.show();
									    }
									}
									
	                    		});
	                    	}
	                    	JSONObject result = new JSONObject();
	                    	JSONArray resultArray= new JSONArray();
							for (int i = 0; i < selectionSize; i++) {
								ItemInSelection resultItem= selectedList.get(i);
								// Items without a usable uniqueId are skipped, so the result can
								// hold fewer entries than the selection.
								if (resultItem == null || resultItem.uniqueId == null || resultItem.uniqueId.trim().length() < 1) {
									continue;
								}
								JSONObject finalJsonObject;
								// Items picked in the gallery, or without stored preselection
								// JSON, are rebuilt and filled with date, location, orientation
								// and size; preselected items are returned exactly as stored.
								if (resultItem.newGalleryEntry >= 1 || resultItem.preselectionObjectJson == null || resultItem.preselectionObjectJson.length() <= 0) {
									try {
										finalJsonObject = resultItem.toJSONObject();
									} catch (JSONException e) {
										e.printStackTrace();
								    	ThreadSafeRaven.capture(cordova.getActivity(), e);
										continue;
									}
									long date;
									String latitude, longitude, hresPath;
									int orientation;
									long imageUid;
									try {
										date = (finalJsonObject.has("date"))?finalJsonObject.getLong("date"):0;
										latitude = (finalJsonObject.has("latitude"))?finalJsonObject.getString("latitude"):null;
										longitude = (finalJsonObject.has("longitude"))?finalJsonObject.getString("longitude"):null;
										hresPath = (finalJsonObject.has("hresPath"))?finalJsonObject.getString("hresPath"):null;
										orientation = (finalJsonObject.has("orientation"))?finalJsonObject.getInt("orientation"):0;
										imageUid= finalJsonObject.getLong("uniqueId");					
									} catch (JSONException e) {
										e.printStackTrace();
										e.printStackTrace();
								    	ThreadSafeRaven.capture(cordova.getActivity(), e);
										continue;
									}
									Uri imageURI = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageUid);
									int exifOrientation = 0;
									// Only 90, 180 and 270 map to EXIF rotation codes; any other
									// value, including 0, leaves exifOrientation at 0, which
									// forces an EXIF read below.
									if (orientation > 0) {
										if (orientation == 90) {
											exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
										} else if (orientation == 180) {
											exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
										} else if (orientation == 270) {
											exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
										}
									}
									// Read exif info
									ExifInterface intf = null;
									
									InputStream in = null;
									// EXIF is read only when something is missing; from Android Q
									// the original MediaStore file is opened to get the unredacted
									// location, which throws an exception mentioning
									// ACCESS_MEDIA_LOCATION when that permission is absent, and
									// that case is not reported.
									if (date >= 1 && !isEmptyString(latitude) && !isEmptyString(longitude) && exifOrientation >= 1) {
										// all the data is already known, no need to read the exif
									} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
										// request the original file to read the unredacted exif
										Uri fileUri = MediaStore.setRequireOriginal(imageURI);
										try {
								    		in = cordova.getActivity().getContentResolver().openInputStream(fileUri);
								    		if (in != null) {
								    			intf = new ExifInterface(in);
								    		}
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (UnsupportedOperationException e) {
											if (e.getMessage().indexOf("ACCESS_MEDIA_LOCATION") < 0) {
									    		ThreadSafeRaven.capture(cordova.getActivity(), e);
											}
										} catch (IOException e) {
											e.printStackTrace();
								    		ThreadSafeRaven.capture(cordova.getActivity(), e);
										}
									} else {
										// Below Android Q, EXIF comes from the file path, so an
										// item without hresPath is left out of the result
										// entirely.
										if (isEmptyString(hresPath)) {
											continue;
										}
										try {
											intf = new ExifInterface(hresPath);
										} catch (IOException e) {
											e.printStackTrace();
								    		ThreadSafeRaven.capture(cordova.getActivity(), e);
											continue;
										}
									}
									if (intf != null) {
										try {
											if (date < 1) {
												// try to fix the date from the exif
									    		String values = intf.getAttribute(ExifInterface.TAG_DATETIME);
									    		long dateMillis= 0;
									    		String timestamp = null;
									    		// Only date strings longer than 15 characters are
									    		// tried, and the parsed time is stored as a string
									    		// of epoch milliseconds, which getLong on "date"
									    		// below reads back as a number.
									    		if (values != null && values.length() > 15) {
									    			ParseException parseEx= null;
									    			Date parsedDate = null;
					    			            	for (int formatIndex = 0; formatIndex < DATE_FORMATS.length; formatIndex++) {
					    			            		try {
					    			            			parsedDate= DATE_FORMATS[formatIndex].parse(values);
					    			            			if (parsedDate != null) {
					    			            				dateMillis= parsedDate.getTime();
					    			            				timestamp= String.valueOf(dateMillis);
					    			            				break;
					    			            			}
					    			            		} catch (ParseException ex) { parseEx= ex; }
					    			            	}
				    			        	    	if (parsedDate == null && parseEx != null) {
				    			        	    		System.out.println("Could not parse date string: " + values);
						        		    		    ThreadSafeRaven.capture(cordova.getActivity(), parseEx);
				    			        	    	}		            	
									    			if (timestamp != null) {
									    				finalJsonObject.put("date", timestamp);
									    			}
									    		}
											}
											// try to fix latitude and longitude from the exif
											if (isEmptyString(latitude) || isEmptyString(longitude)) {
									    		float[] latLong = new float[2];
									    		if (intf.getLatLong(latLong)) {
									    			latitude= String.valueOf(latLong[0]);
									    			longitude= String.valueOf(latLong[1]);
									    			finalJsonObject.put("latitude", latitude);
									    			finalJsonObject.put("longitude", longitude);
									    		}
											}
											// try to fix orientation from exif
								    		String tmpOr= intf.getAttribute(ExifInterface.TAG_ORIENTATION);
								    		if (tmpOr != null) {
								    			try {
								    				exifOrientation= Integer.valueOf(tmpOr);
								    			} catch (NumberFormatException e) {}
								    		}
										} catch (JSONException e) {
											e.printStackTrace();
								    		ThreadSafeRaven.capture(cordova.getActivity(), e);
											continue;
										}
									}									
									if (in != null) {
										try {
											in.close();
										} catch (IOException e) {
											e.printStackTrace();
								    		ThreadSafeRaven.capture(cordova.getActivity(), e);
										}
									}
										
									int imgWidth = 0;
									int imgHeight = 0;
									BitmapFactory.Options dimensions = new BitmapFactory.Options();
									// If set to true, the decoder will return null (no bitmap), but the out... fields will still be set, allowing the caller to query the bitmap without having to allocate the memory for its pixels.
									dimensions.inJustDecodeBounds = true;
									// Width and height come from the header only; a missing file
									// drops the item, while other read errors keep a size of 0x0.
									try (ParcelFileDescriptor fileDescriptor= cordova.getActivity().getContentResolver().
										openFileDescriptor(imageURI, "r"))
									{
							            BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, dimensions);
							            imgWidth= dimensions.outWidth;
							            imgHeight= dimensions.outHeight;
									} catch (FileNotFoundException e) {
										e.printStackTrace();
										continue;
									} catch (IOException e) {
										e.printStackTrace();
								    	ThreadSafeRaven.capture(cordova.getActivity(), e);
									}
									try {
										finalJsonObject.put("orientation", exifOrientation);
										finalJsonObject.put("width", imgWidth);
										finalJsonObject.put("height", imgHeight);
										long tmpTimestamp= (finalJsonObject.has("date"))?finalJsonObject.getLong("date"):0;
										// still no date? fix from file lastModified, only below api 29
										if (tmpTimestamp < 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
											File f= new File(hresPath);
											if (f.exists()) {
												finalJsonObject.put("date", String.valueOf(f.lastModified()));
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
								    	ThreadSafeRaven.capture(cordova.getActivity(), e);
										continue;
									}
								} else {
									try {
										finalJsonObject = new JSONObject(resultItem.preselectionObjectJson);
									} catch (JSONException e) {
										e.printStackTrace();
								    	ThreadSafeRaven.capture(cordova.getActivity(), e);
										continue;
									}
								}
								resultArray.put(finalJsonObject);
								if (loadingMessage != null) {
									// The percentage rounds down and is posted only when it rises;
									// for example 7 items give 14, 28, 42 and so on up to 100.
									final int currentPercent= (i+1)*100/selectionSize;
									if (currentPercent > progressPercent) {
										progressPercent= currentPercent;
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												loadingMessage.setText("Importazione immagini in corso..\n"+progressPercent+"%");
											}											
										});
									}
								}
							}
	                        try {
	                        	result.put("selectionItems", resultArray);
	                        	// The gotoSocial extra from the gallery activity is passed through
	                        	// so JavaScript can open a social source next.
	                        	if (intent.hasExtra("gotoSocial")) {
		                        	result.put("gotoSocial", intent.getStringExtra("gotoSocial"));	                        		
	                        	}
							} catch (JSONException e) {
								e.printStackTrace();
						    	ThreadSafeRaven.capture(cordova.getActivity(), e);
							}
	                        // The dialog is dismissed on the UI thread before the selection items
	                        // are returned to JavaScript.
	                        activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
                            		if (progressDialog != null && progressDialog.isShowing()) {
                            			progressDialog.dismiss();		                            			
                            		}
								}                    				
	                    	});
	                        if (progressDialog != null && progressDialog.isShowing()) {
	                    		progressDialog.dismiss();
	                        }
	                        callback.success(result);
	                    }
	                });
                } else {
                	callback.error(CANCELLED_ERROR);
                }
            }
        } catch (Exception e) {
    		Log.e("ImageUtils", e.getMessage() + "\n" + Log.getStackTraceString(e));            	
        }
            
	}

	@Override
	public void onStart() {
		System.out.println("[RedareaGalleryActivity] - ImageUtils.java onStart called");		
	}

	/**
	 * Snapshots the request fields first, so a later execute call cannot change the list, the
	 * format flag or the callback while the worker runs.
	 */
	private void checkHresPersistence() {
		final JSONArray innerHresList= hresList;
		final boolean innerCheckImageFormat= checkImageFormat;
		final CallbackContext innerCallback= callback;
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					
					int currentHresSize= innerHresList.length();
					JSONArray completeHresWithStatus= new JSONArray();
					ArrayList<Long> uniqueIdList= new ArrayList<>();
					// From Android Q files are checked through MediaStore: one query with "_ID IN
					// (12, 15, 20)" style selection returns the ids that still exist, instead of
					// one query per image.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						String idList= "";
						for (int i = 0; i < currentHresSize; i++) {
							JSONObject currentHres;
							currentHres = innerHresList.getJSONObject(i);
							if (i > 0) {
								idList+= ", ";
							}
							idList+= currentHres.getLong("uniqueId");
						}
						ContentResolver resolver = cordova.getActivity().getContentResolver();
						Uri urlForQuery= MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						String[] projection= new String[]{ MediaStore.Images.Media._ID };
						String selection= MediaStore.Images.Media._ID+" IN ("+idList+")";
						Cursor results= resolver.query(
							urlForQuery, projection, selection,
							null, null
						);
						if (results != null && results.moveToFirst()) {
							int idIndex= results.getColumnIndex(MediaStore.Images.Media._ID);
							boolean hasMore= false;
							do {
								long currentUid= results.getLong(idIndex);
								uniqueIdList.add(currentUid);
								hasMore= results.moveToNext();
							} while (hasMore);
						}
						if (results != null) {
							results.close();
						}
					}
					for (int i = 0; i < currentHresSize; i++) {
						JSONObject currentHres;
						currentHres = innerHresList.getJSONObject(i);
						String currentPath= currentHres.getString("hresPath");
						long currentId= currentHres.getLong("uniqueId");
						boolean found= false;
						File file= null;
						// Below Android Q existence means a regular file at the stripped path;
						// from Q it means the id came back from the query above.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							found= uniqueIdList.contains(currentId);
						} else {
							file= new File(stripFileProtocol(currentPath));							
							found= file.exists() && file.isFile();
						}
						boolean suitableFormat= false;
						// The format check runs only when asked for and only on found images; a
						// picture opened from Q onward through MediaStore is read as a stream,
						// since its path cannot be used.
						if (innerCheckImageFormat && found) {
							// check if the image has a jpeg format by reading the image metadata and headers
							Exception imagingException= null;
							try {
								ImageInfo apacheImageInfo= null;
								// In case of Apache Commons Imaging, just read from the commons first.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
									// api 29+, we cannot use the path directly
									Uri uniqueURI= ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, currentId);
									try (ParcelFileDescriptor pfd= cordova.getActivity().getContentResolver().openFileDescriptor(uniqueURI, "r")) {
										try (FileInputStream inputStream= new FileInputStream(pfd.getFileDescriptor())) {
											apacheImageInfo= Imaging.getImageInfo(inputStream, currentPath);
										}
									} catch (FileNotFoundException e) {
										e.printStackTrace();
										found= false;
									}
								} else {
									apacheImageInfo= Imaging.getImageInfo(file);
								}
								apacheImageInfo.getColorType();
								throw new Exception("test");
							} catch (Exception e) {
								imagingException= e;
								System.out.println(e.getMessage() + "\n" + Log.getStackTraceString(e));
							}
							try {
								Metadata metaData= null;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
									// api 29+, we cannot use the path directly
									Uri uniqueURI= ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, currentId);
									try (ParcelFileDescriptor pfd= cordova.getActivity().getContentResolver().openFileDescriptor(uniqueURI, "r")) {
										try (FileInputStream inputStream= new FileInputStream(pfd.getFileDescriptor())) {
											metaData= ImageMetadataReader.readMetadata(inputStream);
										}
									} catch (FileNotFoundException e) {
										e.printStackTrace();
										found= false;
									}
								} else {
									// After reading the apache ImageInfo, analyze metadata with metadata-extractor
									metaData= ImageMetadataReader.readMetadata(file);
								}
								// An image is suitable only when metadata-extractor detects
								// image/jpeg and no colour-space tag mentions CMYK or YCCK;
								// finding such a tag ends the scan of all directories at once.
								if (metaData != null) {
									String detectedMimeType = "";
									boolean cmyk= false;
									loopTags: for (Directory directory : metaData.getDirectories()) {
										for (Tag tag : directory.getTags()) {
							                String tagName = tag.getTagName();
							                String desc = tag.getDescription();
							                if ("Detected MIME Type".equals(tagName)) {
							                	detectedMimeType= desc;
							                } else if ("Color space".equals(tagName)) {
							                	desc= (desc != null)?desc.toUpperCase():"";
								                if (desc.indexOf("CMYK") > -1 || desc.indexOf("YCCK") > -1) {
								                	cmyk= true;
									                break loopTags;
								                }
							                }
							            }
									}
									
									if (!cmyk && "image/jpeg".equals(detectedMimeType)) {
										suitableFormat= true;
									}
								}
							} catch (Exception e) {
								System.out.println(e.getMessage() + "\n" + Log.getStackTraceString(e));
								String apacheInfoMessage= (imagingException != null)?imagingException.getMessage():"UNKNOWN METADATA EXTRACTION PROBLEM";
								String mExtractMessage= e.getMessage();
								String apacheInfoStackTrace= (imagingException != null)?Log.getStackTraceString(imagingException):"UNKNOWN METADATA EXTRACTION PROBLEM";
								String mExtractStackTrace= Log.getStackTraceString(e);
								// Files that neither library can recognise only leave a
								// breadcrumb, while every other metadata failure is sent as an
								// error event with both messages and stack traces.
								if (     "Not a Valid JPEG File: doesn't begin with 0xffd8".equals(apacheInfoMessage)
									  && "File format could not be determined".equals(mExtractMessage))
								{
									// file that cannot be read by either library
							    	HashMap<String, String> data = new HashMap<String, String>();
							    	data.put("commonsImagingMsg", apacheInfoMessage);
							    	data.put("mExtractorMsg", mExtractMessage);
							    	data.put("commonsImagingTrace", apacheInfoStackTrace);
							    	data.put("mExtractorTrace", mExtractStackTrace);
							    	ThreadSafeRaven.addBreadcrumb(cordova.getActivity(), apacheInfoMessage + " - " + mExtractMessage, data);
								} else {
									Map<String, Object> eventMap= new HashMap<String, Object>();
									eventMap.put("filePath", currentPath);
									eventMap.put("uniqueId", currentId);
									eventMap.put("commonsImagingMsg", apacheInfoMessage);
									eventMap.put("commonsImagingTrace", apacheInfoStackTrace);
									eventMap.put("mExtractorMsg", mExtractMessage);
									eventMap.put("mExtractorTrace", mExtractStackTrace);
									ThreadSafeRaven.capture(
										cordova.getActivity(), "checkHresPersistence - Could not extract image metadata",
										Event.Level.ERROR, eventMap
									);
								}
							}
						}
						// Each input object gets a found flag, and a suitableFormat flag when the
						// format was checked, and the same objects come back in input order.
						currentHres.put("found", found);
						if (innerCheckImageFormat) {
							currentHres.put("suitableFormat", suitableFormat);
						}										
						completeHresWithStatus.put(currentHres);								
					}
					innerCallback.success(completeHresWithStatus);
				} catch (Exception e) {
					String errorTrace= e.getMessage() + "\n" + Log.getStackTraceString(e);
					Log.d("checkHresPersistence", "Error checking persicente of hresList:\n"+innerHresList.toString()+"\n"+errorTrace);
					innerCallback.error(e.getMessage() + "\n" + Log.getStackTraceString(e));
				}
			}
		});
	}

	@Override
	public void onStop() {
		System.out.println("[RedareaGalleryActivity] - ImageUtils.java onStop called");		
	}
	
    /**
     * Returns the text unchanged, or an empty string for null, so callers can write the value
     * without a null check.
     */
    public static String normalizeJsonNullString(String value) {
    	if (value != null) {
    		return value;
    	} else {
    		return "";
    	}
    }
	
	/**
	 * The project, image to replace and navigation parameters of a saved gallery workspace, kept
	 * in memory and in the instance Bundle.
	 */
	private class GalleryState {
		public int projectId;
		public int imageToReplaceId;
		public String navigationParams;

		public GalleryState(int projectId, int imageToReplaceId, String navigationParams) {
			this.projectId = projectId;
			this.imageToReplaceId = imageToReplaceId;
			this.navigationParams = navigationParams;
		}
	}
}
