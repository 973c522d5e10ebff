/*
 * Shows a full-screen dialog listing third-party license entries, with its title from getTitleID
 * and its content inflated from a layout; once the view exists, onViewCreated hides the entries
 * that do not apply to the current run mode or platform level.
 */
package dialogs.misc.settings.misc;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dialogs.FullScreenDialog;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.app.BaseApp;

public class DialogAcknowledgements extends FullScreenDialog {

    @Override
    public int getTitleID() {
         return R.string.third_party_licenses;
     }


     @Override
     public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
         return inflater.inflate(R.layout.dialog_third_party_licenses, container, false);
     }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Close the dialog when it is being recreated from saved state
        if (savedInstanceState != null) {
            finish();
        }

         // Outside kiosk mode both of these license rows are removed from the layout.
         if (!BaseApp.isKiosk) {
             v.findViewById(R.id.ll_fotoapprat).setVisibility(View.GONE);
             v.findViewById(R.id.ll_material_fab_sheet).setVisibility(View.GONE);
         }

         // From API level 29 upward this row is removed; on older levels it stays visible.
         if (Build.VERSION.SDK_INT >= 29) {
             v.findViewById(R.id.ll_multi_image_picker).setVisibility(View.GONE);
         }
     }
}
