/*
 * Implementers receive all collected scan results as one ArrayList through a single callback.
 */
package org.obreza.android;

import java.util.ArrayList;

//用于进行wifi扫描结束的状态监听
public interface WifiFinishScanListener {
    void onFinishScan(ArrayList<WifiClientScanResult> scanResults);
};
