/*
 * Lays out the video streams of one call as a grid in a RecyclerView, with one cell per integer
 * item. Cell size is the parent's width and height, captured when a holder is created, divided by
 * a span count that GridUtils derives from the current item count. Each bind asks the call's
 * QuickbloxManagerBase to attach that item's video to the cell's view. Because the span count
 * changes with the item count, addItem and removeItem notify the remaining positions so that cells
 * are rebound and resized.
 */
package com.tellanix.uim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellanix.uim.R;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.ui.RTCVideoView;
import com.tellanix.uim.utils.GridUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.ViewHolder>
{
    @NonNull
    private List<Integer> items = new ArrayList<>();
    private int viewWidth  = 0;
    private int viewHeight = 0;
    /**
     * Key used to look up the call's manager through QuickbloxManagerBase.getOrCreate on each
     * bind.
     */
    private            String callId;
    
    public VideoGridAdapter(String callId)
    {
        this.callId = callId;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater       = LayoutInflater.from(parent.getContext());
        View           view           = inflater.inflate(R.layout.recycler_item_videocall, parent, false);
        
        // Taken from the parent at creation time; if the parent has not been measured yet, both
        // are 0 and cells get zero size.
        viewWidth = parent.getWidth();
        viewHeight = parent.getHeight();
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        int spanCount = GridUtils.getGridSize(getItemCount());
        
        // Each cell takes an equal share of the parent's width and height
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) holder.rootView.getLayoutParams();
        // For example, a 1080 by 1920 parent with a span count of 2 gives cells of 540 by 960.
        lp.width = viewWidth / spanCount;
        lp.height = viewHeight / spanCount;
        holder.rootView.setLayoutParams(lp);
    
        Integer item = items.get(position);
        
        // The last argument is true only for item 0.
        QuickbloxManagerBase.getOrCreate(callId).attachVideoView(item, holder.videoView, (item == 0));
    }
    
    @Override
    public int getItemCount()
    {
        return items.size();
    }
    
    public void addItem(@NonNull Integer item, boolean atFirst)
    {
        if (atFirst)
        {
            items.add(0, item);
            notifyItemInserted(0);
            // Existing items shift down by one and may need a new size, so every other position is
            // rebound.
            notifyItemRangeChanged(1, getItemCount() - 1);
        }
        else
        {
            items.add(item);
            notifyItemInserted(getItemCount()-1);
            // Positions before the new item are rebound too, since the span count can change with
            // the new count.
            notifyItemRangeChanged(0, getItemCount() - 1);
        }
    }
    
    
    public void removeItem(@NonNull Integer item)
    {
        // The item must be present, because indexOf returns -1 otherwise and remove then throws.
        int index = items.indexOf(item);
        items.remove(index);
        notifyItemRemoved(index);
        // Rebinds all remaining cells so they resize to the new count.
        notifyItemRangeChanged(0, getItemCount());
    }
    
    
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        final RTCVideoView videoView;
        final View         rootView;
        
        ViewHolder(View itemView)
        {
            super(itemView);
            rootView = itemView;
            videoView = itemView.findViewById(R.id.preview_video);
        }
        
        public RTCVideoView getVideoView()
        {
            return videoView;
        }
    }
    
}
