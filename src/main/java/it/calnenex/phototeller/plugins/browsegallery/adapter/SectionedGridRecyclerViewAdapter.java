package it.calnenex.phototeller.plugins.browsegallery.adapter;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.calnenex.phototeller.plugins.browsegallery.BrowserActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Wraps BucketImagesAdapter and puts a full-row header before the first picture of each section.
 * Pictures are bound by the wrapped adapter at their unsectioned position. A header shows a check
 * mark when every picture of its section is selected; tapping it selects or deselects them all.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = 0;

    private final Activity mContext;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final BucketImagesAdapter mBaseAdapter;
    // Keyed by sectioned position, so the keys stay in ascending order.
    private final SparseArray<Section> mSections = new SparseArray<Section>();

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public int getFirstPosition() {
            return firstPosition;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }

    public SectionedGridRecyclerViewAdapter(Activity context, RecyclerView recyclerView, int sectionResourceId, int textResourceId, BucketImagesAdapter baseAdapter) {
        mContext = context;
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;

        // Headers take the whole row of the grid.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        if (typeView == SECTION_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        }
        return mBaseAdapter.onCreateViewHolder(parent, typeView - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (!isSectionHeaderPosition(position)) {
            // Payloads go through, so a Boolean payload rebinds only the badge.
            mBaseAdapter.onBindViewHolder((BucketImagesAdapter.GalleryImageHolder) holder, sectionedPositionToPosition(position), payloads);
            return;
        }

        // A header is always bound in full: title plus whether its whole section is selected.
        // The section runs up to the next section's first picture, or to the end of the list.
        final List<JSONObject> imagesMap = mBaseAdapter.getImagesMap();
        Section section = mSections.get(position);
        int nextIndex = mSections.indexOfKey(position) + 1;
        int end = nextIndex < mSections.size() ? mSections.valueAt(nextIndex).firstPosition : imagesMap.size();
        final List<Integer> sectionImagesPositions = new ArrayList<Integer>();
        boolean allSelected = true;
        for (int i = section.firstPosition; i < end; i++) {
            sectionImagesPositions.add(i);
            allSelected = allSelected && imagesMap.get(i).optBoolean("selected");
        }

        ((SectionViewHolder) holder).title.setText(allSelected ? section.title + " \u2713" : section.title);
        final boolean setSelected = !allSelected;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BrowserActivity) mContext).getPictureSelectionViewModel().setAllRangePicturesSelected(setSelected, imagesMap, mContext, sectionImagesPositions);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, new ArrayList<Object>());
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position) ? SECTION_TYPE : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        return mBaseAdapter.getItemCount() + mSections.size();
    }

    /**
     * Sections must come in ascending order of first position, as the fragment builds them.
     */
    public void setSections(Section[] sections) {
        mSections.clear();
        int offset = 0;
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            offset++;
        }
    }

    /**
     * Adds one for every header at or before the picture. For example, with sections starting at 0
     * and 3, picture 3 is at sectioned position 5 and its header at 4.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            offset++;
        }
        return position + offset;
    }

    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            offset++;
        }
        return sectionedPosition - offset;
    }

    private boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }
}
