package com.torvirel.aidl;

interface ICallBack {
    void onReturnValue(in byte[] data, int size);
}
