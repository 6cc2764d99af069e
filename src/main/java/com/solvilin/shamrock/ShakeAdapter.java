/*
 * Binds a list of location entries to rows showing the last logged shake: an icon for none, found
 * or not found, plus the date, an optional comment, the city and the distance. Each row tap is
 * resolved to an entry by the row's adapter position. The entry is passed to the
 * ShakeClickListener with fromLocationList false, then logged to Analytics with the adapter's
 * source string. updateList swaps the whole list and redraws every row.
 */
package com.solvilin.shamrock;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilin.shamrock.service.data.LocationEntry;

import java.text.SimpleDateFormat;
import java.util.List;

public class ShakeAdapter extends RecyclerView.Adapter<ShakeAdapter.ShakeViewHolder> {
    private List<LocationEntry> mEntries;
    private Context mContext;
    private ShakeClickListener mListener;
    /**
     * Needed only to turn a clicked row view back into an adapter position.
     */
    private RecyclerView mRecycler;
    /**
     * Source label sent to Analytics.shakeViewerOpened. The value "List" also makes Analytics
     * record the row index.
     */
    private String mSource;

    ShakeAdapter(Context context, RecyclerView recycler, List<LocationEntry> entries, ShakeClickListener listener, String source) {
        mEntries = entries;
        mContext = context;
        mRecycler = recycler;
        mListener = listener;
        mSource = source;
    }

    @NonNull
    @Override
    public ShakeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shake, parent, false);
        row.setOnClickListener(view -> {
            // The position comes from the clicked view's adapter position, not from the holder. A
            // row whose list was swapped through updateList and not laid out again has none.
            int position = mRecycler.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) return;
            LocationEntry entry = mEntries.get(position);
            // The listener is told before Analytics logs. Analytics still logs the tap when no
            // listener is set.
            if (mListener != null) mListener.itemClicked(entry, false);
            Analytics.shakeViewerOpened(mSource, position, entry.locationId);
        });
        return new ShakeViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ShakeViewHolder holder, int position) {
        LocationEntry entry = mEntries.get(position);

        // The tag is reset on every bind, so it matches the entry at this row's current position.
        holder.itemView.setTag(entry);

        // A null lastTimestamp means nothing was logged, which gives the empty icon whatever
        // lastFound holds. Otherwise lastFound picks the shake or no-shake icon.
        if (entry.lastTimestamp == null) {
            holder.shakeImage.setImageResource(R.drawable.ic_empty);
        } else {
            int resource = entry.lastFound ? R.drawable.ic_shake : R.drawable.ic_noshake;
            holder.shakeImage.setImageResource(resource);
        }

        // Each branch sets visibility explicitly, because a recycled row keeps the state of the
        // entry it showed before.
        if (entry.lastComment == null || entry.lastComment.equals("")) {
            holder.commentText.setVisibility(View.GONE);
        } else {
            holder.commentText.setText(entry.lastComment);
            holder.commentText.setVisibility(View.VISIBLE);
        }

        // The pattern gives the full month name and the unpadded day of month, in the default
        // locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM d");

        String time;
        if (entry.lastTimestamp != null) {
            time = dateFormatter.format(entry.lastTimestamp);
        } else {
            time = mContext.getString(R.string.none_logged);
        }

        holder.timestampText.setText(time);

        if (TextUtils.isEmpty(entry.getCity())) {
            holder.cityText.setVisibility(View.GONE);
        } else {
            holder.cityText.setText(entry.getCity());
            holder.cityText.setVisibility(View.VISIBLE);
        }

        // A zero or negative distance hides the text. Otherwise the raw double goes in through
        // Double.toString, so 2.5 shows as 2.5 and 3 shows as 3.0 inside the miles string.
        if (entry.distance > 0) {
            String distanceText = String.format(mContext.getString(R.string.miles), Double.toString(entry.distance));
            holder.distanceText.setText(distanceText);
            holder.distanceText.setVisibility(View.VISIBLE);
        } else {
            holder.distanceText.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list reference without copying and notifies a full change, so every visible row
     * rebinds.
     */
    void updateList(List<LocationEntry> entries) {
        mEntries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mEntries.size();
    }

    /**
     * Returns the same list the adapter reads from, not a copy.
     */
    List<LocationEntry> getList() {
        return mEntries;
    }

    /**
     * Inner class that looks up the five row views once per holder, so binding avoids repeated
     * findViewById calls.
     */
    class ShakeViewHolder extends RecyclerView.ViewHolder {

        ImageView shakeImage;
        TextView timestampText;
        TextView commentText;
        TextView distanceText;
        TextView cityText;

        ShakeViewHolder(View itemView) {
            super(itemView);
            shakeImage = itemView.findViewById(R.id.shake_image);
            timestampText = itemView.findViewById(R.id.timestamp);
            commentText = itemView.findViewById(R.id.comment);
            distanceText = itemView.findViewById(R.id.distance_text);
            cityText = itemView.findViewById(R.id.city_text);
        }
    }

    public interface ShakeClickListener {
        void itemClicked(LocationEntry entry, boolean fromLocationList);
    }
}
