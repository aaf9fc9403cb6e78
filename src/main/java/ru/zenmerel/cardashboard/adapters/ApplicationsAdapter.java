/*
 * Lists installed applications as rows with label and icon, and passes the tapped ApplicationInfo
 * to a listener. A PackageManager taken once from the constructor's context resolves each row's
 * label and icon when the row is bound. The list itself is kept by reference and indexed by row
 * position.
 */
package ru.zenmerel.cardashboard.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.zenmerel.cardashboard.R;

public class ApplicationsAdapter extends RecyclerView.Adapter<ApplicationsAdapter.ViewHolder>{

    private List<ApplicationInfo> mList;
    /**
     * Cached so each bind can resolve labels and icons without going back to the context.
     */
    private PackageManager packageManager;
    /**
     * Null is allowed; a tap then does nothing.
     */
    private OnApplicationClickListener onApplicationClickListener;

    public ApplicationsAdapter(Context context, List<ApplicationInfo> list, OnApplicationClickListener l){
        packageManager = context.getPackageManager();
        mList = list;
        onApplicationClickListener = l;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.application_item_layout,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ApplicationInfo info = mList.get(position);
        // Label and icon are loaded on every bind rather than kept in the holder, so a recycled
        // holder always shows the entry at its new position.
        holder.tvAppName.setText(info.loadLabel(packageManager));
        holder.imgIcon.setImageDrawable(info.loadIcon(packageManager));
        // Replaced on each bind so the click reports the ApplicationInfo now bound to this
        // recycled view.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onApplicationClickListener != null) {
                    onApplicationClickListener.onApplicationClick(info);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder{

        /**
         * The whole row view, kept so the entire row takes the click rather than just the icon or
         * label.
         */
        View view;
        public final ImageView imgIcon;
        public final TextView tvAppName;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            imgIcon = itemView.findViewById(R.id.imgAppIcon);
            tvAppName = itemView.findViewById(R.id.tvAppName);
        }
    }

    public interface OnApplicationClickListener{
        void onApplicationClick(ApplicationInfo info);
    }
}
