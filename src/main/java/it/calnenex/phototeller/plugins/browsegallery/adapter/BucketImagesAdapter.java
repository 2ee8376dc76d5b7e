/*
 * Fills a RecyclerView grid with the JPEG images of one MediaStore bucket and lets the user pick
 * them into a selection. loadMediastoreImages queries the bucket named in the hosting activity's
 * intent and appends one JSONObject per row to imagesMap. Each entry is bound to a square cell:
 * Glide loads the picture, and the check icon, dimming and position number are drawn from the
 * entry's "selected" flag and its optional "selectionData". A tap goes to
 * triggerSelectionOnPosition, which records the change through the activity's
 * PictureSelectionViewModel. The context is cast to BrowserActivity throughout, so the adapter
 * must be hosted by one.
 */
package it.calnenex.phototeller.plugins.browsegallery.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.sentry.event.Event;

import it.calnenex.phototeller.plugins.ImageUtils;
import it.calnenex.phototeller.plugins.browsegallery.BrowserActivity;
import it.calnenex.phototeller.plugins.browsegallery.BucketBrowserActivity;
import it.calnenex.phototeller.plugins.browsegallery.PictureSelectionViewModel;
import it.calnenex.phototeller.plugins.browsegallery.com.example.android.common.logger.Log;
import it.calnenex.phototeller.plugins.browsegallery.com.example.android.displayingbitmaps.util.ThreadSafeRaven;
import it.calnenex.phototeller.plugins.data.entity.ItemInSelection;
import it.calnenex.phototeller.plugins.data.entity.PictureSelection;
import it.calnenex.phototeller.plugins.data.pojos.ItemInSelectionSubset;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BucketImagesAdapter extends RecyclerView.Adapter<BucketImagesAdapter.GalleryImageHolder> {

    private static final String TAG = "BucketImagesAdapter";
    private static final int COUNT = 100;

	private final Activity mContext;
	/**
	 * Holds one entry per image in query order, and adapter positions index it directly. The keys
	 * come from loadMediastoreImages, plus an optional "selectionData" holding an
	 * ItemInSelectionSubset, which this class reads but never writes.
	 */
	private ArrayList<JSONObject> imagesMap = new ArrayList<JSONObject>();
	/**
	 * Loaded once in the constructor and passed to every holder.
	 */
	private final Typeface imageCountFont;

	/**
	 * Finds its views by resource name through getIdentifier, so the cell layout in the host
	 * package must define imageCount, picture_image and ImageCheckedIcon.
	 */
	public static class GalleryImageHolder extends RecyclerView.ViewHolder {
		/**
		 * Stays -1 until onBindViewHolder stores the bound position.
		 */
		public int originalPosition = -1;

		private final Context viewHoldercontext;
		private final ImageView imageView;
		private final ImageView imageCheckedIcon;
		private final TextView imageCount;

		public GalleryImageHolder(View itemView, Context context, Typeface imageCountFont) {
			super(itemView);

			this.viewHoldercontext = context;
			Resources resources = context.getResources();
			String packageName = context.getPackageName();

			imageCount = itemView.findViewById(resources.getIdentifier("imageCount", "id", packageName));
            imageView = itemView.findViewById(resources.getIdentifier("picture_image", "id", packageName));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageCheckedIcon = itemView.findViewById(resources.getIdentifier("ImageCheckedIcon", "id", packageName));

            if (imageCountFont != null) {
				imageCount.setTypeface(imageCountFont);
			}

			String selectedIconResId = "selectedIcon";
			// The icon is chosen per holder from the current selection: numberedIcon when
			// countableMarkers is above 0, otherwise selectedIcon.
			int selectionMarker = ((BrowserActivity)context).getCurrentSelection().countableMarkers;

			if (selectionMarker > 0) {
				selectedIconResId = "numberedIcon";
			}

			int selectedIconResourceId = 0;
			// Resolves the attribute id from its name; the theme then maps it to a drawable
			// resource, and getResourceId falls back to 0 when the theme leaves it unset.
			int[] attrs = new int[] { resources.getIdentifier(selectedIconResId, "attr", packageName) };
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs);
			selectedIconResourceId = typedArray.getResourceId(0, 0); //Index 0 in attrs array
			typedArray.recycle();

			imageCheckedIcon.setImageDrawable(resources.getDrawable(selectedIconResourceId));
		}
	}

	public BucketImagesAdapter(Activity context) {
		this.mContext = context;

		Resources resources = context.getResources();
		int fontResId = resources.getIdentifier("imageCountFont", "attr", context.getPackageName());

		// font is stored in the www/fonts assets directory
		TypedValue typedValue = new TypedValue ();
		String typefacePath = null;

		if ( context.getTheme().resolveAttribute(fontResId, typedValue, true) ) {
			// The attribute's string value is a file name, which is appended to www/fonts/ in the
			// assets.
			typefacePath = typedValue.string.toString();
		}

		imageCountFont = Typeface.createFromAsset(context.getAssets(), "www/fonts/" + typefacePath);
	}

	@Override
	public GalleryImageHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		Resources resources = mContext.getResources();
		String packageName = mContext.getPackageName();
		int viewId = resources.getIdentifier("gallerypicture_cell", "layout", packageName);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		final View view = inflater.inflate(viewId, viewGroup, false);

		// Makes every cell square after layout, so a column's width decides the cell's height.
		view.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The measured width is used for both sides, so a cell laid out 270 px wide
					// gets 270 x 270 params.
					int height = view.getMeasuredWidth();
					ViewGroup.LayoutParams params = view.getLayoutParams();
					// Already square: setting the params again would request another layout, and so on every frame.
					if (params.width == height && params.height == height) return;
					params.width = height;
					params.height = height;
					view.setLayoutParams(params);
				}
			}
		);

		return new GalleryImageHolder(view, mContext, imageCountFont);
	}

	@Override
	public void onBindViewHolder(BucketImagesAdapter.GalleryImageHolder holder, int position, List<Object> payloads) {
		boolean selectionEventHandled = false;
		if (payloads != null) {
			for (Object object : payloads) {
				if (object instanceof Boolean) {
					if (holder.imageView.isEnabled()) {
						boolean removedFromSelection = false;
						ItemInSelectionSubset selectionData = null;
						try {
							JSONObject galleryEntry = this.imagesMap.get(position);
							if (galleryEntry.has("selectionData")) {
								selectionData = (ItemInSelectionSubset) galleryEntry.get("selectionData");
							}

							// Unlike the full bind, this path reads selection state from
							// selectionData and not the "selected" flag. A missing selectionData,
							// or removedFromSelection of 1 or more, shows the cell as unselected:
							// full opacity and icon hidden.
							removedFromSelection = (selectionData == null || selectionData.removedFromSelection >= 1);

							float opacity = removedFromSelection ? 1 : 0.5f;
							holder.imageView.setAlpha(opacity);
							holder.imageCheckedIcon.setVisibility(removedFromSelection ?  View.INVISIBLE : View.VISIBLE);

							BrowserActivity browserActivity = ((BrowserActivity)this.mContext);
							PictureSelection currentSelection = browserActivity.getCurrentSelection();

							int selectionPosition = selectionData != null ? selectionData.positionInSelection : -1;
							// The number is positionInSelection, shown only while the cell is
							// selected and the selection uses countable markers.
							holder.imageCount.setVisibility(!removedFromSelection && currentSelection.countableMarkers > 0 ? View.VISIBLE : View.INVISIBLE);
							holder.imageCount.setText(!removedFromSelection ? String.valueOf(selectionPosition) : "");
						} catch (Exception e) {
							Log.e(TAG, e.getMessage() + "\n" + android.util.Log.getStackTraceString(e));
							ThreadSafeRaven.capture(this.mContext, e);
						}
					}
					// Disabled cells also count as handled, so the payload never triggers a full
					// rebind that could re-enable them.
					selectionEventHandled = true;
				}
			}
		}

		if (!selectionEventHandled) {
			onBindViewHolder(holder, position);
		}
	}

	/**
	 * Used when one picture replaces another or the selection holds exactly one item. A tap on an
	 * entry that is already in the selection returns without change.
	 */
	private void triggerSinglePictureSelection(int position, PictureSelection currentSelection) {
		JSONObject galleryEntry = imagesMap.get(position);
		ItemInSelectionSubset selectionData = null;

		try {
			boolean newGalleryEntry = true;
			if (galleryEntry.has("selectionData")) {
				selectionData = (ItemInSelectionSubset) galleryEntry.get("selectionData");
				newGalleryEntry = false;
			}

			boolean removedFromSelection = (selectionData == null || selectionData.removedFromSelection >= 1);

			// already part of the selection: nothing to do
			if (!removedFromSelection) {
				return;
			}

			BrowserActivity browserActivity = (BrowserActivity)this.mContext;

			// The new item takes the 1-based slot of the picture it replaces, so
			// imageToReplaceIndex 2 gives position 3. The new-entry flag is copied from
			// selectionData, or is 1 when there is none.
			ItemInSelection currentlySelectedPicture = ItemInSelection.fromJsonObject(galleryEntry, currentSelection.callbackId, selectionData != null ? selectionData.newGalleryEntry : 1, currentSelection.imageToReplaceIndex + 1, browserActivity);

			if (selectionData != null) {
				currentlySelectedPicture.preselectionObjectJson = selectionData.preselectionObjectJson;
			}

			PictureSelectionViewModel pictureSelectionViewModel = browserActivity.getPictureSelectionViewModel();
			pictureSelectionViewModel.setSinglePictureSelected(currentlySelectedPicture, newGalleryEntry, currentSelection.imageToReplaceIndex);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "\n" + android.util.Log.getStackTraceString(e));
			ThreadSafeRaven.capture(this.mContext, e);
		}
	}

	public void triggerSelectionOnPosition(int position) {
		BrowserActivity browserActivity = (BrowserActivity)this.mContext;
		PictureSelection currentSelection = browserActivity.getCurrentSelection();

		// An imageToReplaceIndex above -1 means a replacement is under way. Either that or a
		// minItems and maxItems of 1 switches to single-picture handling instead of toggling.
		if (currentSelection.imageToReplaceIndex > -1 || (currentSelection.minItems == 1 && currentSelection.maxItems == 1)) {
            triggerSinglePictureSelection(position, currentSelection);
			return;
		}

		try {
			JSONObject galleryEntry = imagesMap.get(position);

			// Holds the state the tap asks for, the opposite of the current flag. getBoolean
			// throws when "selected" is missing, and the catch below logs it.
			boolean selected = !galleryEntry.getBoolean("selected");
			int maxItems = currentSelection.maxItems;
			int selectedItemsCount = browserActivity.getSelectedItemsCount();
			// Only adding is capped, and a maxItems of 0 or less means no cap. With maxItems 5 and
			// 5 selected, a sixth pick returns here, but removing one still goes through.
			if (selected && maxItems > 0 && selectedItemsCount >= maxItems) {
				return;
			}

			ItemInSelectionSubset selectionData = null;
			if (galleryEntry.has("selectionData")) {
				selectionData = (ItemInSelectionSubset) galleryEntry.get("selectionData");
			}

			// A removal keeps the item's existing positionInSelection so the freed slot is known.
			// Otherwise the item is appended, so with 3 selected it gets position 4.
			ItemInSelection currentlySelectedPicture = ItemInSelection.fromJsonObject(galleryEntry, currentSelection.callbackId, selectionData != null ? selectionData.newGalleryEntry : 1, selectionData != null && !selected ? selectionData.positionInSelection : selectedItemsCount + 1, browserActivity);
			if (selectionData != null) {
				currentlySelectedPicture.preselectionObjectJson = selectionData.preselectionObjectJson;
			}

			if (selected) {
				// An item never stored is inserted. One that was stored and later removed is
				// revived with removedFromSelection 0 and moved to the end.
				if (selectionData == null) {
					browserActivity.getPictureSelectionViewModel().insertSelectionItem(currentlySelectedPicture);
                } else {
					currentlySelectedPicture.removedFromSelection = 0;
					currentlySelectedPicture.positionInSelection = selectedItemsCount + 1;
					browserActivity.getPictureSelectionViewModel().updateSelectionItem(currentlySelectedPicture);
				}
            } else if (selectionData != null) {
				currentlySelectedPicture.removedFromSelection = 1;
				PictureSelectionViewModel pictureSelectionViewModel = browserActivity.getPictureSelectionViewModel();
				pictureSelectionViewModel.updateSelectionItem(currentlySelectedPicture);

				// Hands over the callback id and the freed position; removing item 2 of 4 passes
				// 2.
				pictureSelectionViewModel.decrementSelectionPositionsAfterRemove(currentSelection.callbackId, currentlySelectedPicture.positionInSelection);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "\n" + android.util.Log.getStackTraceString(e));
			ThreadSafeRaven.capture(this.mContext, e);
		}
	}

	/**
	 * Reports failed Glide loads to Sentry through ThreadSafeRaven and returns false from both
	 * callbacks, so Glide keeps its default handling of the target.
	 */
	private RequestListener<Drawable> glideRequestListener = new RequestListener<Drawable>() {
		@Override
		public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
			// The model is whatever was loaded: a content Uri on Android Q and later, a path
			// String earlier. A Uri takes the toString branch.
			String imagePath = "UNAVAILABLE_IMAGE_PATH";
			if (model != null) {
				if (model instanceof File) {
					imagePath = ((File)model).getPath();
				} else if (model instanceof String) {
					imagePath = (String)model;
				} else {
					imagePath = model.toString();
				}
			}

			String errorMessage = "Failed to load image with file  " + imagePath + " - isFirstResource? " + isFirstResource;
			System.out.println(errorMessage);
			if (e != null) {
				e.printStackTrace();
			}

			Map<String, Object> extras = new HashMap<>();
			extras.put("isFirstResource", isFirstResource);
			extras.put("filePath", imagePath);

			String unknownDecodingBitmapExceptionMessage = "UNKNOWN DECODING BITMAP PROBLEM";
			String exceptionTrace = e != null ? android.util.Log.getStackTraceString(e) : unknownDecodingBitmapExceptionMessage;
			extras.put("errorTrace", exceptionTrace);
			extras.put("originalMessage", e != null ? e.getMessage() : null);
			List<Throwable> rootCauses = e != null ? e.getRootCauses() : null;
			boolean isMappingError = false;

			// Each cause is stored under rootCauses1, rootCauses2 and so on. A mapping error is
			// flagged when any cause mentions "file unsuitable for memory mapping" (any case) or
			// "setDataSource failed" (exact case).
			if (rootCauses != null && rootCauses.size() > 0) {
				for (int i = 0; i < rootCauses.size(); i++) {
					Throwable rootCause = rootCauses.get(i);

					String stacktrace = rootCause == null ? "EMPTY CAUSE" : "" + rootCause.getMessage() + "\n" + android.util.Log.getStackTraceString(rootCause);
					extras.put("rootCauses" + (i + 1), stacktrace);

					String causeMessage = rootCause != null ? rootCause.getMessage() : null;
					isMappingError = isMappingError || (causeMessage != null && (causeMessage.toLowerCase().contains("file unsuitable for memory mapping") || causeMessage.contains("setDataSource failed")));
				}
			} else if (e != null) {
				extras.put("rootCauses", "EMPTY");
			}

			String message = e != null ? e.getMessage() : unknownDecodingBitmapExceptionMessage;
			// A missing file is inferred only from text: the message naming FileNotFoundException,
			// or the trace containing "Failed LoadPath".
			boolean isFileNotFound = message.contains("FileNotFoundException") ||
										(exceptionTrace != null && exceptionTrace.contains("Failed LoadPath"));

			// Missing files and mapping errors are not sent. Other failures go out at WARNING
			// level, tagged glideFailedToLoadResource when the message starts with "Failed to load
			// resource", else IOException when it contains that word, else GenericException.
			if (!isFileNotFound && !isMappingError) {
				String tag = message.contains("IOException") ? "IOException" : "GenericException";
				String sentryCaptureMessage = message.startsWith("Failed to load resource") ? "Android Glide - failed to load resource" : "BucketImagesAdapter - image onLoadFailed with multiple rootCauses - exception: " + message;

				if (message.startsWith("Failed to load resource")) {
					tag = "glideFailedToLoadResource";
				}

				List<String> tags = Arrays.asList("BucketImagesAdapter.onLoadFailed", tag);

				ThreadSafeRaven.capture(mContext, sentryCaptureMessage, Event.Level.WARNING, extras, tags);
			}

			return false;
		}

		@Override
		public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			// Returning false lets Glide put the drawable into the ImageView itself.
			return false;
		}
	};

	@Override
	public void onBindViewHolder(BucketImagesAdapter.GalleryImageHolder holder, final int position) {
		String imagePath = "UNPATHED";
		ItemInSelectionSubset selectionData = null;

		JSONObject galleryEntry = null;
		try {
			galleryEntry = imagesMap.get(position);
			RequestBuilder<Drawable> glideBuilder = null;

			// Android Q and later load through the content Uri and earlier versions through the
			// file path. loadMediastoreImages stores both keys for every entry.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Uri uri = (Uri)galleryEntry.get("hresUri");
				imagePath = uri.toString();
				glideBuilder = Glide.with(mContext).load(uri);
            } else {
				imagePath = (String)galleryEntry.get("hresPath");
				glideBuilder = Glide.with(mContext).load(imagePath);
            }

			Resources resources = mContext.getResources();
			// The placeholder shows while loading and fitCenter scales the picture inside the
			// cell, on top of the CENTER_CROP scale type set in the holder.
			glideBuilder.placeholder(resources.getIdentifier("empty_photo", "drawable", mContext.getPackageName()))
					.listener(glideRequestListener)
					.fitCenter()
					.into(holder.imageView);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() + "\n" + android.util.Log.getStackTraceString(e));
			String errorMessage = "Failed to load image " + imagePath;
			System.out.println(errorMessage);
			e.printStackTrace();
			ThreadSafeRaven.capture(mContext, errorMessage + "\n" + android.util.Log.getStackTraceString(e));
		}

		BrowserActivity browserActivity = (BrowserActivity) mContext;
		PictureSelection currentSelection = browserActivity.getCurrentSelection();

		try {
			String uniqueId = galleryEntry.getString("uniqueId");
			if (galleryEntry.has("selectionData")) {
				selectionData = (ItemInSelectionSubset)galleryEntry.get("selectionData");
			}

			int selectionPosition = selectionData != null ? selectionData.positionInSelection: -1;

//			if we have a current selection and we are going to replace an item and the
			//new entry is not the current item
			if (currentSelection.imageToReplaceIndex > -1 && selectionData != null && selectionData.newGalleryEntry < 1 && selectionData.removedFromSelection < 1 && selectionPosition != currentSelection.imageToReplaceIndex + 1) {
				System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> SET DISABLED TO " + position + " <<<<<<<<<<<<<<<<<<<<<<<<<");

				holder.imageView.setEnabled(false);
				holder.imageView.setColorFilter(Color.argb(150, 200, 200, 200));
				holder.imageCheckedIcon.setVisibility(View.INVISIBLE);
				holder.imageCount.setVisibility(View.INVISIBLE);
            } else {
				// Holders are recycled, so a cell disabled earlier must be reset here.
				holder.imageView.clearColorFilter();
				holder.imageView.setEnabled(true);
			}

			if (holder.imageView.isEnabled()) {
				System.out.println("Imageview at position " + position + " with image id " + uniqueId + " (selection id=" + (selectionData == null ? "NULL" : selectionData.uniqueId));

				// The full bind uses the "selected" flag, and a missing key counts as unselected.
				// The number still comes from selectionData and is -1 when there is none.
				boolean selected = galleryEntry.has("selected") && galleryEntry.getBoolean("selected");

				float opacity = selected ? 0.5f : 1;
				holder.imageView.setAlpha(opacity);
				holder.imageCheckedIcon.setVisibility(selected ?  View.VISIBLE : View.INVISIBLE);
				holder.imageCount.setVisibility(selected && currentSelection.countableMarkers > 0 ? View.VISIBLE : View.INVISIBLE);
				holder.imageCount.setText(selected ? String.valueOf(selectionPosition) : "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ThreadSafeRaven.capture(mContext, e);
		}

		holder.originalPosition = position;
		// The click handler keeps the position from bind time, and triggerSelectionOnPosition
		// indexes imagesMap with it.
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				triggerSelectionOnPosition(position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return this.imagesMap.size();
	}

    /**
     * Runs the MediaStore query on the calling thread and appends to imagesMap without clearing it
     * or notifying the adapter. Calling it twice therefore lists every image twice.
     */
    public void loadMediastoreImages() {
		Intent intent = mContext.getIntent();
		String bucketId = intent.getStringExtra(BucketBrowserActivity.EXTRA_BUCKET_ID);

		ContentResolver contentResolver = mContext.getContentResolver();
		String[] mediaStoreImageColumns = null;

		// ORIENTATION is requested and stored only on Android Q and later.
		boolean hasOrientationColumnInMediaStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		if (hasOrientationColumnInMediaStore) {
			mediaStoreImageColumns = new String[] {
				MediaStore.Images.ImageColumns.DATE_MODIFIED,
				MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.LATITUDE,
				MediaStore.Images.ImageColumns.LONGITUDE,
				MediaStore.Images.ImageColumns.ORIENTATION,
				MediaStore.Images.ImageColumns._ID
			};
        } else {
			mediaStoreImageColumns = new String[] {
				MediaStore.Images.ImageColumns.DATE_MODIFIED,
				MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.LATITUDE,
				MediaStore.Images.ImageColumns.LONGITUDE,
				MediaStore.Images.ImageColumns._ID
			};
		}

		Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Keeps JPEGs in the bucket that are either over 300 px on both sides, or over 153600
		// bytes, or have no usable dimensions and no recorded size. A 200 x 200 image of 100 KB is
		// excluded, and the same image at 200 KB is kept. Newest DATE_TAKEN comes first.
		String clause = MediaStore.Images.ImageColumns.BUCKET_ID + " = ? AND " + MediaStore.Images.ImageColumns.MIME_TYPE + " = 'image/jpeg' AND ((" + MediaStore.Images.Media.WIDTH + " > 300 AND " + MediaStore.Images.Media.HEIGHT + " > 300) OR " + MediaStore.Images.ImageColumns.SIZE + " > 153600 OR ((" + MediaStore.Images.Media.WIDTH + " IS NULL OR " + MediaStore.Images.Media.HEIGHT + " IS NULL OR " + MediaStore.Images.Media.WIDTH + " < 1 OR " + MediaStore.Images.Media.HEIGHT + " < 1) AND (" + MediaStore.Images.Media.SIZE + " IS NULL OR " + MediaStore.Images.Media.SIZE + " < 1)))";
		String[] clauseArgs = new String[] { String.valueOf(bucketId) };
		Cursor cursor = contentResolver.query(imagesUri, mediaStoreImageColumns, clause, clauseArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idxDATA = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				int idxDATE_MODIFIED = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
				int idxDATE_TAKEN = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
				int idxLATITUDE = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
				int idxLONGITUDE = cursor.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);
				int idxID = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);

				// The 0 is only a placeholder; it is read only when the column was requested.
				int idxORIENTATION = 0;
				if (hasOrientationColumnInMediaStore) {
					idxORIENTATION = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
				}

				do {
					try {
						JSONObject entry = new JSONObject();
						entry.put("bucketId", ImageUtils.normalizeJsonNullString(bucketId));
						// "date" holds DATE_MODIFIED, which MediaStore gives in seconds, while
						// "dateAdded" holds DATE_TAKEN, given in milliseconds.
						entry.put("date", cursor.getLong(idxDATE_MODIFIED));
						entry.put("dateAdded", cursor.getLong(idxDATE_TAKEN));
						entry.put("hresPath", ImageUtils.normalizeJsonNullString(cursor.getString(idxDATA)));
						entry.put("latitude", ImageUtils.normalizeJsonNullString(cursor.getString(idxLATITUDE)));
						entry.put("longitude", ImageUtils.normalizeJsonNullString(cursor.getString(idxLONGITUDE)));
						long imageId = cursor.getLong(idxID);
						entry.put("uniqueId", imageId);
						// A Uri object is stored in the JSONObject, and the Q-and-later bind casts
						// it back.
						entry.put("hresUri", ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId));
						entry.put("selected", false);
						entry.put("newGalleryEntry", true);

						if (hasOrientationColumnInMediaStore) {
							entry.put("orientation", cursor.getInt(idxORIENTATION));
						}

						this.imagesMap.add(entry);
					} catch (Exception e) {
						// A row that fails to convert is logged and skipped, and the loop moves
						// on.
						Log.e(TAG, e.getMessage() + android.util.Log.getStackTraceString(e));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	public List<JSONObject> getImagesMap() {
		// Returns the adapter's own list, so a change made through it changes what the adapter
		// binds.
		return this.imagesMap;
	}

}
