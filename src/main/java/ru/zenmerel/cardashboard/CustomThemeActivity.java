/*
 * Lists background themes stored under the "themes" database node, shows each with a preview image
 * from cloud storage, and saves the picked image name as the "back" setting. onCreate starts
 * in-app billing setup, whose inventory query decides whether the banner ad is loaded, and builds
 * a FirebaseRecyclerAdapter that binds each theme and attaches a confirm dialog. Confirming
 * downloads the image into the local backgrounds folder unless it is already there; doFinish then
 * stores the setting and closes with RESULT_OK. The adapter keeps listening to the database until
 * onDestroy calls cleanup.
 */
package ru.zenmerel.cardashboard;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.List;

import ru.zenmerel.cardashboard.adapters.CustomThemeViewHolder;
import ru.zenmerel.cardashboard.classes.CustomTheme;
import ru.zenmerel.cardashboard.data.SQLHelper;
import ru.zenmerel.cardashboard.iab.IabHelper;
import ru.zenmerel.cardashboard.iab.IabResult;
import ru.zenmerel.cardashboard.iab.Inventory;

public class CustomThemeActivity extends AppCompatActivity {
    private static final String TAG = "CustomThemeActivity";
    /**
     * Billing helper created in onCreate; its inventory answer arrives in mQueryFinishedListener.
     */
    IabHelper iabHelper;
    private DatabaseReference mDatabase;
    private RecyclerView mRecycler;
    private GridLayoutManager mManager;

    private FirebaseStorage storage;
    private StorageReference storageReference;
    /**
     * Holds the database listener for the themes node until cleanup in onDestroy.
     */
    private FirebaseRecyclerAdapter<CustomTheme, CustomThemeViewHolder> mAdapter;

    private void showAd() {
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * A purchase only means the banner is never requested; there is no branch that hides an ad
     * already loaded.
     */
    private void setAdPurchased(boolean isPurchased) {
        if (!isPurchased) {
            showAd();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the adapter listening to the database once the activity is destroyed.
        mAdapter.cleanup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_theme);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";


        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On a setup failure only a log line is written and no inventory query starts, so
                // setAdPurchased is never called and no banner is requested.
                if (!result.isSuccess()) {
                    Log.v(TAG, "Problem setting up In-app Billing: " + result);
                } else {
                    if (iabHelper != null)
                        iabHelper.flagEndAsync();

                    try {
                        iabHelper.queryInventoryAsync(mQueryFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        mDatabase = FirebaseDatabase.getInstance().getReference();
        storage = FirebaseStorage.getInstance();
        // Each theme's img value is resolved as a child of this storage folder, both for previews
        // and for downloads.
        storageReference = storage.getReference().child("backgorounds");

        mRecycler = findViewById(R.id.rvCustomThemes);
        // Item size doesn't depend on adapter content, which lets the list skip relayout when
        // items change.
        mRecycler.setHasFixedSize(true);

        // Set up Layout Manager
        mManager = new GridLayoutManager(this, 3);
        mRecycler.setLayoutManager(mManager);

        // Set up FirebaseRecyclerAdapter with the themes node
        mAdapter = new FirebaseRecyclerAdapter<CustomTheme, CustomThemeViewHolder>(CustomTheme.class, R.layout.customtheme_item,
                CustomThemeViewHolder.class, mDatabase.child("themes")) {
            @Override
            protected void populateViewHolder(final CustomThemeViewHolder viewHolder, final CustomTheme model, final int position) {
                viewHolder.name.setText(model.getName());

                storageReference.child(model.getImg()).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Log.v(TAG, "uri: " + uri.toString());
                        try {
                            // Exceptions thrown while starting the load are only printed, and the
                            // item then shows just its name.
                            Glide.with(CustomThemeActivity.this).load(uri).into(viewHolder.img);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CustomThemeActivity.this, R.style.AlertDialogCustom);
                        builder.setMessage(R.string.select_back);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The local path is the folder string joined directly with the
                                // image name, so the folder string must end with a separator for
                                // the file to land inside it.
                                final File file = new File(Utils.getBackgroundsFolder() + model.getImg());
                                if (!file.exists()) {

                                    // The listener is bound to the activity, so its callback is
                                    // dropped if the activity stops before the download ends; a
                                    // failed download saves nothing and the dialog is already
                                    // closed.
                                    storageReference.child(model.getImg()).getFile(file).addOnSuccessListener(CustomThemeActivity.this, new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                            doFinish(model.getImg());
                                        }
                                    });
                                } else doFinish(model.getImg());
                            }
                        });
                        builder.setNegativeButton(R.string.no, null);
                        builder.create().show();

                    }
                });
            }
        };
        mRecycler.setLayoutManager(mManager);
        mRecycler.setAdapter(mAdapter);
    }


    /**
     * Stores only the image name under "back"; the caller learns of the change from RESULT_OK,
     * with no data intent.
     */
    private void doFinish(String res) {
        SQLHelper.getInstance(this).saveSetting("back", res);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Runs when the billing inventory query completes; a failure only logs, which leaves the
     * banner unloaded.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(final IabResult result,
                                             final Inventory inventory) {

            if (result.isFailure()) {
                Log.v(TAG, "FAIL: " + result);
            } else {

                List<String> skus = inventory.getAllOwnedSkus();
                // The banner is requested unless the no-ads item is among the owned SKUs.
                setAdPurchased(skus.contains("disable_ad_112211"));

                if (skus.size() > 0) {
                    Log.v(TAG, "skus.size = " + skus.size());

                    for (String s : skus) {
                        if (s.equals("disable_ad_112211")) {
                            setAdPurchased(true);
                        }
                    }

                }
            }
        }

    };

}
