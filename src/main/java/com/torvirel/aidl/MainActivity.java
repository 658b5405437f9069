/*
 * Shows a menu of three device functions (printer, customer screen, ID card) in a vertical list
 * with dividers, and opens the matching settings activity when a row is tapped. onCreate fills the
 * list before building the view and calls DebugManage.DeleteLog during setup. Taps come back from
 * the adapter through onItemClick.
 */
package com.torvirel.aidl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torvirel.aidl.settings.CustomScreenSettingsActivity;
import com.torvirel.aidl.settings.IDCardSettingsActivity;
import com.torvirel.aidl.settings.PrinterSettingsActivity;
import com.ixrorex.fingerprint.DebugManage;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements FuncListAdapter.OnRecyclerViewItemClickListener {

    RecyclerView rvFuncList;
    RecyclerView.LayoutManager layoutManager;
    FuncListAdapter funcListAdapter;
    List<String> datas = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initData();
        initView();
    }

    private  void initData(){
        datas.add("打印机 printer");
        datas.add("客显屏幕 Customer Screen");
        datas.add("二代身份证模块 ID Card");
        DebugManage.DeleteLog();
    }

    private void initView(){
        rvFuncList = findViewById(R.id.rvFuncList);
        layoutManager = new LinearLayoutManager(this);
        rvFuncList.setLayoutManager(layoutManager);
        funcListAdapter = new FuncListAdapter(datas);
        rvFuncList.setAdapter(funcListAdapter);
        rvFuncList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The activity itself receives row taps through onItemClick.
        funcListAdapter.setOnItemClickListener(this);
    }
    @Override
    public void onItemClick(View view, String data) {

        Intent intent = null;
        // The tapped label is matched by its text against list order, so index 0 opens printer
        // settings, 1 opens customer screen settings and 2 opens ID card settings; reordering the
        // entries in initData changes which screen opens.
        if(data.equals(datas.get(0))){
             intent = new Intent(this, PrinterSettingsActivity.class);
        }

       if(data.equals(datas.get(1))){
             intent = new Intent(this, CustomScreenSettingsActivity.class);
        }

        if(data.equals(datas.get(2))){
            intent = new Intent(this,IDCardSettingsActivity.class);
        }

        // A label that matches no entry leaves intent null, so nothing starts.
        if(intent!=null){
            startActivity(intent);
        }



    }
}
