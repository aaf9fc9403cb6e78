/*
 * Shows a 3×4 grid of twelve app-launcher buttons, each tied to one slot of the Apps list passed
 * in through setApps. A tap on a filled slot launches that package. A tap on an empty slot, or a
 * long press on any slot, opens AppsListActivity as a picker. The picker returns a slot index and
 * a package name to onActivityResult, which updates the shared Apps entry, saves it through
 * SQLHelper and redraws the matching button. setApps must be called before onCreateView for the
 * icons to appear when the grid is first built.
 */
package ru.zenmerel.cardashboard.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import ru.zenmerel.cardashboard.AppsListActivity;
import ru.zenmerel.cardashboard.R;
import ru.zenmerel.cardashboard.TheApp;
import ru.zenmerel.cardashboard.classes.Apps;
import ru.zenmerel.cardashboard.data.SQLHelper;

public class ApplicationsFragment extends Fragment {

    View view;
    private List<Apps> appsList;
    /**
     * Buttons are added in slot order, so position i here is slot i of appsList; onActivityResult
     * relies on this to find the button for a returned appIndex.
     */
    List<ImageButton> imageButtons;
    /**
     * Request code that onActivityResult checks, so results from other activities are ignored.
     */
    private static final int REQUEST_SELECT_APP = 1001;

    public static ApplicationsFragment getInstance() {
        return new ApplicationsFragment();
    }

    public ApplicationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.apps_fragment, container, false);
        imageButtons = new ArrayList<ImageButton>();
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout rootLayout = view.findViewById(R.id.rootView);

        TableLayout tableLayout = new TableLayout(getContext());
        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f);
        TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
        // setMargins takes pixels, so the gap between buttons varies with screen density.
        buttonParams.setMargins(10, 10, 10, 10);
        tableLayout.setLayoutParams(rootLayoutParams);

        // Slot number, row-major: row 1, column 2 gives 1*4+2 = 6.
        int index = 0;

        for (int row = 0; row < 3; row++) {
            TableRow tableRow = new TableRow(getContext());
            tableRow.setLayoutParams(tableParams);
            for (int col = 0; col < 4; col++) {
                ImageButton imageButton = (ImageButton) inflater.inflate(R.layout.appbutton_layout, null);
                // Themes 1 to 4 pick a background; any other value keeps the background from
                // appbutton_layout.
                if (TheApp.theme == 1)
                imageButton.setBackgroundResource(R.drawable.button_shape_1);
                else if(TheApp.theme == 2)
                    imageButton.setBackgroundResource(R.drawable.button_shape_2);
                else if(TheApp.theme == 3)
                    imageButton.setBackgroundResource(R.drawable.button_shape_3);
                else if(TheApp.theme == 4)
                    imageButton.setBackgroundResource(R.drawable.button_shape_4);

                imageButton.setLayoutParams(buttonParams);

                if (appsList != null) {

                    // When the list has fewer than twelve entries, get throws for the missing
                    // slots, and those buttons keep the image from the inflated layout.
                    try {
                        Apps apps = appsList.get(index);
                        // An entry with an empty package name counts as a free slot and shows the
                        // add icon.
                        if (apps != null && !apps.getPackageName().isEmpty())
                            setButton(imageButton, apps);
                        else
                            imageButton.setImageResource(R.drawable.ic_content_add_box);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                } else
                    imageButton.setImageResource(R.drawable.ic_content_add_box);
                tableRow.addView(imageButton);
                imageButtons.add(imageButton);

                // The listeners need a fixed copy, because index keeps changing until the loop
                // ends.
                int finalIndex = index;
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap launches the stored package, and an empty slot opens the picker
                        // instead. Nothing happens while the list is null or has no entry for this slot.
                        if (appsList != null && finalIndex < appsList.size()) {
                            Apps apps = appsList.get(finalIndex);
                            if (apps != null && apps.getPackageName() != null && !apps.getPackageName().isEmpty()) {
                                PackageManager packageManager = getActivity().getPackageManager();

                                Intent intent = packageManager.getLaunchIntentForPackage(apps.getPackageName());
                                if (intent != null) startActivity(intent);//null pointer check in case package name was not found
                                else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setMessage(R.string.cannot_run_app);
                                    builder.setPositiveButton(R.string.ok, null);
                                    builder.create().show();
                                }
                            } else {
                                // Empty slot: open the picker for this index with modeLauncher set
                                // to false.
                                Intent intent = new Intent(getActivity(), AppsListActivity.class);
                                intent.putExtra("appIndex", finalIndex);
                                intent.putExtra("modeLauncher", false);
                                startActivityForResult(intent, REQUEST_SELECT_APP);
                            }
                        }
                    }
                });

                // A long press always opens the picker without the modeLauncher extra, so a filled
                // slot can be reassigned.
                imageButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent(getActivity(), AppsListActivity.class);
                        intent.putExtra("appIndex", finalIndex);
                        startActivityForResult(intent, REQUEST_SELECT_APP);
                        return true;
                    }
                });
                index++;
            }
            tableLayout.addView(tableRow);
        }

        rootLayout.addView(tableLayout);

        return view;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        Log.d("RESULT", "onActivityResult: "+resultCode);
        Log.d("REQUEST", "onActivityResult: "+reqCode);
        if(resultCode == Activity.RESULT_OK){
            if(reqCode == REQUEST_SELECT_APP ) {

                // If the extra is missing this falls back to 0, so slot 0 would receive the new
                // package.
                int appIndex = data.getIntExtra("appIndex", 0);

                // The Apps object is changed in place, so the list handed to setApps sees the new
                // package on later taps.
                Apps apps = appsList.get(appIndex);
                apps.setPackageName(data.getStringExtra("packageName"));

                SQLHelper.getInstance(getContext()).saveApp(apps);

                ImageButton btnApp = imageButtons.get(appIndex);
                setButton(btnApp, apps);
            }
        }
    }

    /**
     * Loads the package's icon from PackageManager; if the package isn't installed, the add icon
     * is shown instead.
     */
    private void setButton(ImageButton imageButton, Apps apps) {
        try {
            Drawable icon = getActivity().getPackageManager().getApplicationIcon(apps.getPackageName());
            imageButton.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            imageButton.setImageResource(R.drawable.ic_content_add_box);
            e.printStackTrace();
        }
    }


    /**
     * Stores the reference as given; no buttons are redrawn here, so a call after onCreateView
     * only changes what taps and results act on.
     */
    public void setApps(List<Apps> appsList) {
        this.appsList = appsList;
    }
}
