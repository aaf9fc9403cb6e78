package ru.zenmerel.cardashboard.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenmerel.cardashboard.R;

/**
 * Holder for a customtheme_item cell: the theme name and its image. Public with a (View)
 * constructor, as the database recycler adapter creates it by reflection.
 */
public class CustomThemeViewHolder extends RecyclerView.ViewHolder {
    public TextView name;
    public ImageView img;
    public View view;

    public CustomThemeViewHolder(View itemView) {
        super(itemView);
        view = itemView;
        name = itemView.findViewById(R.id.tvThemeName);
        img = itemView.findViewById(R.id.imgTheme);
    }
}
