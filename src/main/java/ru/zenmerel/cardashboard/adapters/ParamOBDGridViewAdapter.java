/*
 * Backs a grid of OBD parameters, each cell showing a parameter's name and value from an OBDParam
 * list, with the value in a digital-style font. Positions index straight into the list, and item
 * ids are simply positions.
 */
package ru.zenmerel.cardashboard.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenmerel.cardashboard.OBDParam;
import ru.zenmerel.cardashboard.R;

public class ParamOBDGridViewAdapter extends BaseAdapter {

    private ArrayList<OBDParam> list;
    private LayoutInflater inflater;

    public ParamOBDGridViewAdapter(Context context, ArrayList<OBDParam> list) {
        this.list = list;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when entries before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused: each call inflates a new item_obd cell and loads the font
        // from assets again.
        View v = inflater.inflate(R.layout.item_obd, parent, false);
        LinearLayout layout = v.findViewById(R.id.llOBDback);
        TextView tvTitle = v.findViewById(R.id.tvTitle);
        tvTitle.setText(list.get(position).getName());
        TextView tvValue = v.findViewById(R.id.tvValue);
        tvValue.setText(list.get(position).getValue());
        Typeface digi1 = Typeface.createFromAsset(parent.getContext().getResources().getAssets(),"digi2.ttf");
        tvValue.setTypeface(digi1);

        return v;
    }
}
