/*
 * Shows one row per AvailableCommandNames constant with the command name, a value and a unit, for
 * display only. Results and units are parallel lists indexed by row position, and when results is
 * null every row shows placeholders. A digital-style font is loaded once from assets in the
 * constructor and applied to each value view as rows are created.
 */
package ru.zenmerel.cardashboard.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.pires.obd.enums.AvailableCommandNames;

import java.util.ArrayList;

import ru.zenmerel.cardashboard.R;

public class ODBCommandValueAdapter extends RecyclerView.Adapter<ODBCommandValueAdapter.ODBCmdViewHolder>{
    /**
     * Position i holds the reading for the i-th enum constant; when non-null it must have at least
     * as many entries as the enum.
     */
    private ArrayList<String> results = null;
    /**
     * Read only when results is non-null, so in that case it must also be non-null and aligned
     * with results by position.
     */
    private ArrayList<String> units = null;
    private Context context;
    Typeface digi1;

    public ODBCommandValueAdapter(Context ctx, ArrayList<String> resultsList, ArrayList<String> unitsList){
        results = resultsList;
        units = unitsList;
        context = ctx;
        // Loaded once here and shared by every row, instead of once per bind.
        digi1 = Typeface.createFromAsset(context.getAssets(),"digi2.ttf");
    }

    @Override
    public ODBCmdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.odb_measure_item,parent,false);
        TextView tvCmdValue = view.findViewById(R.id.tvCmdValue);
        // Set at creation, so recycled holders keep the font and binds only change text.
        tvCmdValue.setTypeface(digi1);
        return  new ODBCmdViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ODBCmdViewHolder holder, int position) {
        final AvailableCommandNames cmd =
                AvailableCommandNames.values()[position];

        // Rows are display only, and no click listener is attached.
        holder.tvCmdName.setClickable(false);

        if (results == null) {
            holder.tvCmdName.setText(cmd.getValue());
            // Without results, value and unit both show "--" while the name still comes from the
            // enum.
            holder.tvCmdValue.setText("--");
            holder.tvCmdUnit.setText("--");
        } else {
            String res = results.get(position);
            String unit = units.get(position);
            holder.tvCmdName.setText(cmd.getValue());
            holder.tvCmdValue.setText(res);
            holder.tvCmdUnit.setText(unit);
        }
    }

    @Override
    public int getItemCount() {
        return AvailableCommandNames.values().length;
    }



    public class ODBCmdViewHolder extends RecyclerView.ViewHolder{
        final TextView tvCmdName;
        final TextView tvCmdValue;
        final TextView tvCmdUnit;

        public ODBCmdViewHolder(View itemView) {
            super(itemView);
            tvCmdName = itemView.findViewById(R.id.tvCmdName);
            tvCmdValue = itemView.findViewById(R.id.tvCmdValue);
            tvCmdUnit = itemView.findViewById(R.id.tvCmdUnit);
        }
    }
}
