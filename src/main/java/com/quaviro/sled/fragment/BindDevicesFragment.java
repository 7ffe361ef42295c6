/*
 * Lists the devices bound to the account and offers two ways to unbind. The unbind button first
 * logs out of the message service, and a long-press menu on a row unbinds that single device.
 * loadData asks the server for the bound device list on a background thread when the network is
 * up, or goes straight to drawing when it is not. Every path ends in mHandler, which rebuilds the
 * rows from DeviceModel.getAllDeviceList. Each unbind shows a non-cancelable progress dialog, runs
 * the server call off the UI thread, and reports the outcome through mHandler, which closes the
 * dialog and shows a toast.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DeviceModel;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.DeviceView;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class BindDevicesFragment extends CMBaseFragment implements View.OnClickListener{

    private ImageView backImg;
    private Button unbindBtn;
    private LinearLayout deviceLlyt;
    /**
     * Copy of the locally stored devices, refilled on each redraw. Each DeviceView receives its
     * index and the total count from this list.
     */
    private List<DeviceModel> deviceList = new ArrayList<DeviceModel>();
    /**
     * Message codes for mHandler. INIT_DATA is the offline path, and both sync outcomes redraw the
     * same way because rows are always read from local records.
     */
    private static final int SYNC_BIND_DEVICE_DATA_FAIL = 0;
    private static final int SYNC_BIND_DEVICE_DATA_SUCCESS = 1;
    /**
     * onActivityResult runs the unbind when a result with this request code arrives with
     * RESULT_OK.
     */
    private static final int UNBIND_REQUEST_CODE = 102;
    private static final int INIT_DATA = 3;
    private static final int UNBIND_SUCCESS_CODE = 101;
    private static final int UNBIND_FAIL_CODE = 100;
    private static final int UNBIND_DEVICE_SUCCESS = 103;
    private static final int UNBIND_DEVICE_FAIL = 104;
    protected ProgressDialog progressDialog;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_bind_devices_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each view creation starts a load, and the rows are drawn when mHandler receives the
        // outcome.
        loadData();
    }

    @Override
    protected void initViews() {
        super.initViews();

        backImg = (ImageView) findViewById(R.id.back_img);
        unbindBtn = (Button) findViewById(R.id.unbind_btn);
        deviceLlyt = (LinearLayout) findViewById(R.id.devices_llyt);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backImg.setOnClickListener(this);
        unbindBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img){
            finish();
        } else if (id == R.id.unbind_btn){

            String content = getString2(R.string.sure_to_unbound);
            new CommonDialog((Activity) getContext()).showCommonDialog(getString2(R.string.unbound), false, content,
                    UITools.getLocaleTextResource(R.string.cancel),
                    UITools.getLocaleTextResource(R.string.ok),
                    new Method.Action1<String>() {
                        @Override
                        public void invoke(String value) {
                            // The network is checked again when the user confirms. The reload is
                            // requested immediately after the unbind starts, without waiting for
                            // its result, and with no network only a toast is shown.
                            if (NetworkUtil.checkNetwork(getActivity())){
                                unbindDevice();
                                loadData();
                            } else {
                                Toast.makeText(getActivity(), UITools.getLocaleTextResource(R.string.no_network_removes_bound_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, null, false);
        }
    }

    private void loadData() {

        // With no network the server is skipped and the rows are drawn from what is already stored
        // locally.
        if (NetworkUtil.checkNetwork(getActivity()))
            syncBindDeviceData();
        else{
            mHandler.sendEmptyMessage(INIT_DATA);
        }
    }

    private void syncBindDeviceData() {

        // The server returns only a success flag. Either way the handler redraws from local
        // records, so a failed sync still shows whatever was stored before.
        new Thread(){
            public void run() {
                boolean result = HttpRequestClient.getBindDeviceList();
                if (result){
                    mHandler.sendEmptyMessage(SYNC_BIND_DEVICE_DATA_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(SYNC_BIND_DEVICE_DATA_FAIL);
                }
            };
        }.start();
    }

    /**
     * Clears both the list and the container first, so repeated calls never duplicate rows. Each
     * DeviceView gets the total count and its index: for 3 devices the views receive (3, 0), (3,
     * 1) and (3, 2).
     */
    private void initDeviceLlyt() {

        deviceList.clear();
        deviceList.addAll(DeviceModel.getAllDeviceList());
        deviceLlyt.removeAllViews();
        if (deviceList != null && deviceList.size() > 0){
            for (int i=0; i < deviceList.size(); i++){
                // Final per iteration so the menu and dialog callbacks act on this row's device.
                final DeviceModel model = deviceList.get(i);

                DeviceView view = new DeviceView(getActivity(), getActivity(), model, deviceList.size(), i);
                view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                        menu.add(getString2(R.string.unbound))
                                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        String bindHint = getString2(R.string.is_remove_device_bind);
                                        // The device type fills the placeholder in the
                                        // confirmation text.
                                        bindHint = StringUtil.format(bindHint, model.getDevice_type());
                                        new CommonDialog((Activity) getContext()).showCommonDialog(getString2(R.string.unbound), false, bindHint,
                                                UITools.getLocaleTextResource(R.string.cancel),
                                                UITools.getLocaleTextResource(R.string.ok),
                                                new Method.Action1<String>() {
                                                    @Override
                                                    public void invoke(String value) {
                                                        if (NetworkUtil.checkNetwork(getActivity())){
                                                            unbindDeviceById(model);
                                                        } else {
                                                            Toast.makeText(getActivity(), UITools.getLocaleTextResource(R.string.no_network_removes_bound_fail), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }, null, false);
                                        // Returning false leaves the menu click unconsumed, so the
                                        // framework's further menu-item handling still runs after
                                        // the dialog opens.
                                        return false;
                                    }
                                });
                    }
                });
                deviceLlyt.addView(view);
            }
        }

        // The unbind button is revealed after the first draw. A button that is GONE rather than
        // INVISIBLE stays hidden.
        if (unbindBtn.getVisibility() == View.INVISIBLE){
            unbindBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built with the no-arg constructor, so it runs on the looper of the thread that constructs
     * the fragment. Every case sits inside the try, so an exception while redrawing or showing a
     * toast is printed and dropped rather than propagated.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case SYNC_BIND_DEVICE_DATA_FAIL:
                        initDeviceLlyt();
                        break;
                    case SYNC_BIND_DEVICE_DATA_SUCCESS:
                        initDeviceLlyt();
                        break;
                    case UNBIND_FAIL_CODE:
                        // progressDialog is set only by initProgressDialog, so the unbind messages
                        // rely on an unbind call having opened it first.
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), R.string.remove_native_bound_to_fail, Toast.LENGTH_SHORT).show();
                        break;
                    case UNBIND_SUCCESS_CODE:
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), R.string.remove_native_binding_success, Toast.LENGTH_SHORT).show();
                        break;
                    case INIT_DATA:
                        initDeviceLlyt();
                        break;
                    case UNBIND_DEVICE_SUCCESS:
                        initDeviceLlyt();
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(),R.string.remove_device_bind_success, Toast.LENGTH_SHORT).show();
                        break;
                    case UNBIND_DEVICE_FAIL:
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), R.string.remove_device_bind_fail, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Creates a new dialog for every unbind. The user cannot cancel it, so only an unbind result
     * message to mHandler closes it.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString2(R.string.the_unbound));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void unbindDevice() {

        initProgressDialog();
        // Log out of the message service first, then unbind this device on the server
        MessageService.getClient().logout(new Method.Action() {
            @Override
            public void invoke() {
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        boolean result = HttpRequestClient.unbindDevice();
                        if (result)
                            mHandler.sendEmptyMessage(UNBIND_SUCCESS_CODE);
                        else
                            mHandler.sendEmptyMessage(UNBIND_FAIL_CODE);
                    }
                }.start();
            }
        }, new Method.Action() {
            // If logout fails, the server unbind is never attempted and the same failure message
            // as a failed server call is reported.
            @Override
            public void invoke() {
                mHandler.sendEmptyMessage(UNBIND_FAIL_CODE);
            }
        });
    }

    private void unbindDeviceById(final DeviceModel model) {

        initProgressDialog();
        new Thread(){
            @Override
            public void run() {
                super.run();
                boolean result = HttpRequestClient.unbindDeviceById(model.getDevice_id());
                // The local record is deleted only when the server succeeds, and only the success
                // case redraws the list.
                if (result) {
                    // The local record is removed by its local id, while the server call above
                    // used the device id.
                    DeviceModel.deleteModelFromId(model.get_Id());
                    mHandler.sendEmptyMessage(UNBIND_DEVICE_SUCCESS);
                } else
                    mHandler.sendEmptyMessage(UNBIND_DEVICE_FAIL);
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the result code and the request code must match. The network is then checked again,
        // and without it only a toast is shown.
        if (resultCode == Activity.RESULT_OK && requestCode == UNBIND_REQUEST_CODE){

            if (NetworkUtil.checkNetwork(getActivity()))
                unbindDevice();
            else
                Toast.makeText(getActivity(), R.string.no_network_removes_bound_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
