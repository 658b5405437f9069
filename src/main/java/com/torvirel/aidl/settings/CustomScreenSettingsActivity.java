/*
 * Lets the user pick a serial device path and a baud rate from two spinners, and pushes each pick
 * straight into the static SerialPortParam fields. onCreate binds the views first, then initData
 * fills the spinners from SerialPortFinder and the baud rate resource array. It then preselects
 * the pair stored under device_cs_params. That stored pair is read here but never written.
 */
package com.torvirel.aidl.settings;

import android.app.Activity;
import android.os.Bundle;
import android.serialport.api.SerialPortFinder;
import android.serialport.api.SerialPortParam;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.torvirel.aidl.ClientConfig;
import com.torvirel.aidl.R;
import com.ixrorex.provider.ZkcSdkHelper;

public class CustomScreenSettingsActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "CustomScreenSettingsActivity";
    Button btnCsTest;
    Spinner spinner_name, spinner_baud;
    ZkcSdkHelper zkcSdkHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cs_config);
        zkcSdkHelper = new ZkcSdkHelper(this);
        initView();
        initData();
    }

    private void initView() {
        spinner_name = (Spinner) findViewById(R.id.spinner_serialport_name);
        spinner_baud = (Spinner) findViewById(R.id.spinner_serialport_baud);
        btnCsTest = (Button) findViewById(R.id.btnCsTest);
        btnCsTest.setOnClickListener(this);
    }

    private void initData() {
        // entries holds display names and entryValues the matching paths. The name listener relies
        // on both arrays sharing one order, so that entries[position] names the path shown at that
        // position.
        final String[] entries = mSerialPortFinder.getAllDevices();
        final String[] entryValues = mSerialPortFinder.getAllDevicesPath();
        //搜索串口设备文件列表
        ArrayAdapter<String> allDevicesMath = new ArrayAdapter<String>(this,
                R.layout.adapter_listview, R.id.textview_itemname, entryValues);
        spinner_name.setAdapter(allDevicesMath);
        //从配置文件中获取所有波特率
        String baudrates[] = getResources().getStringArray(R.array.baudrates_value);
        ArrayAdapter<String> baudratesAdapter = new ArrayAdapter<String>(this,
                R.layout.adapter_listview, R.id.textview_itemname, baudrates);
        spinner_baud.setAdapter(baudratesAdapter);
        spinner_name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                SerialPortParam.Path = (String) spinner_name.getItemAtPosition(position);
                SerialPortParam.Name = entries[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinner_baud.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Every item in baudrates_value must be a plain integer string, or parseInt throws
                // here.
                SerialPortParam.Baudrate = Integer.parseInt(spinner_baud.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //初始化默认值
        String data = ClientConfig.getString("device_cs_params", "/dev/ttyMT0" + "|" + "230400");
        // The pipe is escaped because split takes a regex, so the default "/dev/ttyMT0|230400"
        // gives ["/dev/ttyMT0", "230400"].
        String[] configs = data.split("\\|");
        Log.e(TAG, configs[0] + ":" + configs[1]);
        // The listeners are already attached, so selecting the saved entries below also writes
        // them into SerialPortParam once the spinners report the change.
        if (configs.length > 1) {
            setDefaultItem(spinner_name, configs[0]);
            setDefaultItem(spinner_baud, configs[1]);
        }
    }

    /**
     * Linear search that compares each item's string form with value's string form and selects the
     * first match, with animation. With no match the spinner keeps its current item, which after
     * setAdapter is position 0.
     */
    public static void setDefaultItem(Spinner sp, Object value) {
        for (int i = 0; i < sp.getCount(); i++) {
            String item = sp.getItemAtPosition(i).toString();
            if (item.equals("" + value)) {
                sp.setSelection(i, true);
                break;
            }
        }
    }

    /**
     * Field initializers run during construction, before onCreate, so the finder exists when
     * initData calls it.
     */
    public SerialPortFinder mSerialPortFinder = new SerialPortFinder();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }
}
