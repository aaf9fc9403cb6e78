/*
 * Lists every command name from the OBD library's AvailableCommandNames enum, one row per constant
 * in declaration order, optionally with a result string per command. One constructor supplies
 * results and no listener, the other a listener and no results. So an instance either shows values
 * or reports taps, not both.
 */
package ru.zenmerel.cardashboard.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.pires.obd.enums.AvailableCommandNames;

import java.util.ArrayList;

import ru.zenmerel.cardashboard.R;

public class ODBCommandAdapter extends RecyclerView.Adapter<ODBCommandAdapter.ODBCmdViewHolder>{
    /**
     * When non-null, it is indexed by row position, so entry i must belong to the i-th enum
     * constant and the list needs at least as many entries as the enum has.
     */
    private ArrayList<String> results = null;
    private OnCommandClickListener onCommandClickListener;

    public ODBCommandAdapter(ArrayList<String> resultsList){
        results = resultsList;
    }

    public ODBCommandAdapter(OnCommandClickListener l){
        onCommandClickListener = l;
        results = null;
    }

    @Override
    public ODBCmdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.odb_command_item,parent,false);
        return  new ODBCmdViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ODBCmdViewHolder holder, int position) {
        // Row position maps directly to the enum's ordinal, matching getItemCount, which uses the
        // enum's size rather than the size of results.
        final AvailableCommandNames cmd =
                AvailableCommandNames.values()[position];
        holder.tvCmdName.setClickable(true);

        if (results == null) {
            holder.tvCmdName.setText(cmd.getValue());
        } else {
            String res = results.get(position);
            // Shown as the display value, a colon and the result; e.g. a result of 42 is appended
            // as ": 42" after the command's display value.
            holder.tvCmdName.setText(cmd.getValue() + ": " + res);
        }
        holder.tvCmdName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onCommandClickListener != null){
                    // Reports the constant's toString, not the getValue text used for the row
                    // label.
                    onCommandClickListener.onCommandClick(cmd.toString());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return AvailableCommandNames.values().length;
    }

    public interface OnCommandClickListener {
        void onCommandClick(String command);
    }

    public class ODBCmdViewHolder extends RecyclerView.ViewHolder{
        final TextView tvCmdName;

        public ODBCmdViewHolder(View itemView) {
            super(itemView);
            tvCmdName = itemView.findViewById(R.id.tvCmdName);
        }
    }
}
