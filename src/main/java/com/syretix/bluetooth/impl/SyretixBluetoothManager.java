package com.syretix.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.syretix.bluetooth.callback.OnBluetoothCallback;
import com.syretix.bluetooth.manager.BluetoothManager2;

import java.util.List;
import java.util.UUID;

/**
 * Thin facade where each public method forwards directly to the shared BluetoothManager2 and adds
 * no checks, so null or state handling is whatever the controller does.
 */
public class SyretixBluetoothManager {

    private BluetoothManager2 controller;
    private static SyretixBluetoothManager instance = null;

    /**
     * These are the values for the connect_way argument of config, which passes them to the
     * controller unchanged.
     */
    public static final int AUTO_CONNECT_WAY = 0;
    public static final int BLE_CONNECT_WAY = 1;
    public static final int SPP_CONNECT_WAY = 2;

    /**
     * Lazy singleton, synchronized so threads racing on first use still get one instance and
     * therefore one shared controller.
     */
    public static synchronized SyretixBluetoothManager getInstance() {
        if (instance == null) {
            instance = new SyretixBluetoothManager();
        }
        return instance;
    }

    /**
     * Private so instances come only from getInstance, and the controller is captured once here
     * and reused by every call.
     */
    private SyretixBluetoothManager() {
        controller = BluetoothManager2.getInstance();
    }

    /**
     * 配置上下文、回调和连接方式
     * @param appContext
     * @param listener
     * @param connect_way
     */
    public void config(Context appContext, OnBluetoothCallback listener, int connect_way){
        // Call this before init, as init's own comment requires, since the context, listener and
        // connect way go to the controller only here.
        controller.init(appContext, listener, connect_way);
    }

    /**
     * 初始化并开始连接，需先调用 config
     */
    public void init() {
        controller.connect();
    }

    /**
     * 获取已配对的 SPP 设备
     */
    public void getBluetoothSppBondedDevices() {
        controller.getBondedDevices();
    }
    /**
     * BLE 接口，开始扫描
     * @param interval
     */
    public void startScan(long interval) {
        controller.startScan(interval);
    }

    /**
     * BLE 接口，停止扫描
     */
    public void stopScan() {
        controller.stopScan();
    }

    /**
     * 选择指定设备连接
     * @param device
     */
    public void connect(BluetoothDevice device) {
        controller.connectDevice(device);
    }

    /**
     * 断开当前连接
     */
    public void disConnect() {
        controller.resetConnection();
    }

    /**
     * 读指定特征值
     * @param characteristic
     */
    public void readValue(BluetoothGattCharacteristic characteristic) {
        controller.readCharacteristic(characteristic);
    }

    /**
     * 发送数据给蓝牙
     * @param characteristic
     * @param value
     * @param showColor
     */
    public void write(BluetoothGattCharacteristic characteristic, byte[] value,
                             String showColor) {
        controller.write(characteristic, value, showColor);
    }

    /**
     * 发送数据给蓝牙
     * @param characteristic
     * @param value
     * @param showColor
     */
    public void write(BluetoothGattCharacteristic characteristic, String value,
                             String showColor) {
        // Same as the byte array form but with a String payload, which is handed to the controller
        // as is along with showColor.
        controller.write(characteristic, value, showColor);
    }

    /**
     * 特征值 写数据
     * @param service
     * @param character
     * @param value
     * @param showColor
     */
    public void write(UUID service, UUID character, byte[] value,
                      String showColor) {
        controller.write(service, character, value, showColor);
    }

    /**
     * 特征值 写数据
     * @param service
     * @param character
     * @param value
     * @param showColor
     */
    public void write(UUID service, UUID character, String value,
                      String showColor) {
        controller.write(service, character, value, showColor);
    }

    /**
     * 设置特征值通知
     * @param characteristic
     * @param enabled
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                             boolean enabled) {
        controller.setCharacteristicNotification(characteristic, enabled);

    }

    /**
     * 获取当前所有的 Services
     * @return
     */
    public List getServices() {
        return controller.getServices();
    }

    /**
     * 获取 characteristic
     * @param gattService
     * @return
     */
    public List getGattCharacteristics(BluetoothGattService gattService) {
        return controller.getCharacteristics(gattService);
    }

    /**
     * 获取 BluetoothGattService
     * @param uuid
     * @return
     */
    public BluetoothGattService getService(UUID uuid) {
        return controller.getService(uuid);
    }

    /**
     * 获取 Characteristic
     * @param gattService
     * @param uuid
     * @return
     */
    public BluetoothGattCharacteristic getCharacteristic(BluetoothGattService gattService, UUID uuid) {
        return controller.getCharacteristic(gattService, uuid);
    }

    /**
     * Looks up by service UUID and characteristic UUID in one call, for callers that have not
     * fetched the BluetoothGattService themselves.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        return controller.getCharacteristicByUuid(serviceUuid, characteristicUuid);
    }

    /**
     * 释放当前蓝牙连接和资源
     */
    public void onDestroy() {
        controller.close();
    }

    /**
     * 返回当前的连接方式，是ble连接还是spp连接
     * true : ble
     * false: spp
     * @return
     */
    public boolean getIsBle() {
        return controller.isBle();
    }

    /**
     * 获取当前连接
     */
    public void getCurrentConnect() {
        controller.reconnectSpp();
    }
}
