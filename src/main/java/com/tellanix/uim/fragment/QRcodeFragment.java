/*
 * Shows the user's QR code, which encodes a JSON findContact request carrying the current domain's
 * alias. refreshQRCode first reuses an image already on disk at the path App keeps. Otherwise it
 * encodes the JSON with ZXing on a background thread, saves the bitmap, records its path, and
 * displays the bitmap with Glide on the main thread. While the fragment is resumed, it watches the
 * current ServerDomain record in Realm and rebuilds the code on each change. onPause removes that
 * listener and closes the Realm opened in onResume.
 */
package com.tellanix.uim.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.tellanix.uim.App;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.utils.DialogManager;
import com.tellanix.uim.utils.FileUtils;
import com.tellanix.uim.utils.MediaFileUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;
import io.realm.RealmQuery;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class QRcodeFragment extends BaseFragment {
    private String TAG = "QRcodeFragment";
    /**
     * Base name handed to FileUtils.saveBitmap for the stored image.
     */
    final String fileName = "MyQRCode";
    @BindView(R.id.qr_code)
    ImageView qrCode;
    private com.bumptech.glide.request.RequestOptions options;
    private Realm realm;
    private ServerDomain serverDomain;
    @Override
    protected int layoutRes() {
        return R.layout.fragment_qrcode;
    }
    /**
     * Encodes Value as a 500×500 QR matrix and paints each module with the black or white QR
     * colour resource. It returns null when ZXing rejects the input with IllegalArgumentException,
     * while WriterException propagates to the caller.
     */
    private Bitmap TextToImageEncode(String Value)
            throws WriterException {
      BitMatrix bitMatrix;
      try {
        bitMatrix = new com.google.zxing.MultiFormatWriter()
            .encode(Value, BarcodeFormat.QR_CODE, 500, 500, null);

      } catch (IllegalArgumentException e) {
        return null;
      }

      int bitMatrixWidth = bitMatrix.getWidth();
      int bitMatrixHeight = bitMatrix.getHeight();
      int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

      for (int y = 0; y < bitMatrixHeight; y++) {
        // Pixels are stored row by row, so pixel (x, y) lands at y*width + x. For example, with
        // width 500, (3, 2) is index 1003.
        int offset = y * bitMatrixWidth;
        for (int x = 0; x < bitMatrixWidth; x++) {
          pixels[offset + x] = bitMatrix.get(x, y) ?
              getResources().getColor(R.color.QRCodeBlackColor) : getResources().getColor(R.color.QRCodeWhiteColor);
        }
      }

      Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);
      bitmap.setPixels(pixels, 0, 500, 0, 0, bitMatrixWidth, bitMatrixHeight);
      return bitmap;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        refreshQRCode();
    }
    private void observe() {
        // Returning on a null Realm leaves the fields null, which deObserve tolerates.
        realm = RealmManager.getInstance(ExtensionsKt.getCurrentDomainId()).getRealm();
        if (realm == null) return;
        RealmQuery<ServerDomain> serverQuery = realm.where(ServerDomain.class);
        serverQuery.equalTo("id", ExtensionsKt.getCurrentDomainId());
        // findFirstAsync returns immediately with an object that is filled in later. The listener
        // fires when that load completes and on later edits, and each time it rebuilds the QR
        // code.
        serverDomain = serverQuery.findFirstAsync();
        if (serverDomain == null) return;
        serverDomain.addChangeListener(new RealmChangeListener<RealmModel>() {
            @Override
            public void onChange(RealmModel realmModel) {
                refreshQRCode();

            }
        });
    }
    /**
     * Listeners are removed before the Realm they were registered through is closed.
     */
    private void deObserve() {
        if (serverDomain != null) {
            serverDomain.removeAllChangeListeners();
            serverDomain = null;
        }
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }
    private void refreshQRCode() {
        // When the current domain's user id is 0, nothing is drawn.
        if (RealmManager.getUserId(ExtensionsKt.getCurrentDomainId()) == 0) return;

        String qrCodePath = App.shared().getQRCodePath();
        // The cached path is used only if it is non-empty and the file still exists; otherwise the
        // image is regenerated.
        if (!TextUtils.isEmpty(qrCodePath) && MediaFileUtils.getExistingFile(qrCodePath) != null)
        {
          Glide.with(getContext()).load(qrCodePath).apply(options).into(qrCode);
        } else{
            // The wait dialog is dismissed on the main thread after success, or directly from the
            // background thread when JSON building or encoding throws.
            DialogManager.getInstance().showWaitDialog(getActivity());
            ExtensionsKt.runBackGround(() -> {
                try {
                    //type=App
                    //method=findContact
                    JSONObject data = new JSONObject();
                    data.put("type", "App");
                    data.put("method", "findContact");
                    data.put("alias", RealmManager.getAlias(ExtensionsKt.getCurrentDomainId()));
                    Log.i(TAG, "data=" + data.toString());

                    // The encoded text looks like
                    // {"type":"App","method":"findContact","alias":"<alias>"}.
                    Bitmap bitmap = TextToImageEncode(data.toString());
                    File file = FileUtils.saveBitmap(bitmap, fileName, false);
                    // The path is recorded only when saving produced a file. After a failed save,
                    // the in-memory bitmap is still shown and the next refresh regenerates it.
                    if (file != null && !TextUtils.isEmpty(file.getAbsolutePath())) {
                      App.shared().setQRCodePath(file.getAbsolutePath());
                    }
                    ExtensionsKt.runMain(() -> {
                        DialogManager.getInstance().dismiss();
                        // Glide loads the bitmap just built rather than the saved file.
                        Glide.with(getContext()).load(bitmap).apply(options).into(qrCode);

                        // The helper lambdas must return a value, and none is used, so they return
                        // null.
                        return null;
                    });
                } catch (JSONException e) {
                    DialogManager.getInstance().dismiss();
                    e.printStackTrace();
                }
                catch (WriterException e) {
                    DialogManager.getInstance().dismiss();
                    e.printStackTrace();
                }
                return null;
            });
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Observation runs from onResume to onPause, so the Realm stays open only while the
        // fragment is resumed.
        observe();
    }
    @Override
    public void onPause() {
        deObserve();
        super.onPause();
    }
    public QRcodeFragment() {

    }
    public static QRcodeFragment newInstance() {
        QRcodeFragment fragment = new QRcodeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image is fitted inside the view and Glide's disk cache is skipped, so the cached
        // file on disk is read afresh each time. A placeholder shows while loading.
        options = new com.bumptech.glide.request.RequestOptions()
                .centerInside()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.mipmap.icon_chat_fail);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void didChangedConnectionState(ConnectionState connectionState) {
        super.didChangedConnectionState(connectionState);
    }

    /**
     * ! override ActionBar configuration
     */
    @Override
    protected void configureActionBar() {
        super.configureActionBar();

        // The toolbar from the fragment's inflated layout becomes the activity's action bar, with
        // an empty title and an up arrow.
        toolbar            = (Toolbar) viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
