/*
 * Shows a list of strings as RecyclerView rows and passes taps on a row to one registered
 * listener, along with that row's string. Each bound row stores its string as its view tag and
 * uses the adapter itself as its click handler, so onClick reads the string back from the tag
 * instead of looking up a position. The adapter holds the caller's list object, so addItem also
 * changes the list the caller holds.
 */
package com.torvirel.aidl;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class FuncListAdapter extends RecyclerView.Adapter<FuncListAdapter.FuncViewHolder> implements View.OnClickListener {
    private  List<String> datas;
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;


    public  interface  OnRecyclerViewItemClickListener{
        void onItemClick(View view, String data);
    }

    public FuncListAdapter(List<String> datas) {
        this.datas = datas;
    }


    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener){
        this.mOnItemClickListener = listener;
    }

    @Override
    public FuncViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.func_item, parent, false);
        return new FuncViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(FuncViewHolder holder, int position) {
        String entity = datas.get(position);
        holder.tvFuncName.setText(entity);
        holder.llRoot.setTag(entity);
        holder.llRoot.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    class FuncViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout llRoot;
        private TextView tvFuncName;

        public FuncViewHolder(View view) {
            super(view);
            llRoot = (LinearLayout) view.findViewById(R.id.ll_root);
            tvFuncName = (TextView) view.findViewById(R.id.func_name);
        }
    }

    @Override
    public void onClick(View v) {
        if(mOnItemClickListener!=null){
            // A tap is dropped when no listener is set or the list is empty.
            if(datas.size()>0){
                mOnItemClickListener.onItemClick(v,(String) v.getTag());
            }
        }
    }

    /**
     * position must lie between 0 and size(), or the list add throws; notifyItemInserted lets the
     * view insert just the new row instead of rebinding every row.
     */
    public void addItem(String data,int position){
        datas.add(position,data);
        notifyItemInserted(position);
    }

}
