/*
 * Records one queued characteristic write. Each constructor stores one of four value forms and
 * tags it with writeType. applyValue later copies that value onto the characteristic and returns
 * it for BleService to write. Requests wait in BleService's writeQueue until they reach its head.
 */
package com.syretix.ble.service;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 写入队列中的一项，按 writeType 记录要写入特征值的数据
 */
class WriteRequest {
    final BleService service;
    /**
     * 0 bytes, 1 mantissa and exponent, 2 integer with format, 3 string.
     */
    private int writeType;
    private BluetoothGattCharacteristic characteristic;
    /**
     * The array is kept by reference, not copied.
     */
    private byte[] value;
    /**
     * Types 1 and 2 both use formatType and offset.
     */
    private int mantissa;
    private int exponent;
    private int formatType;
    private int offset;
    private int intValue;
    private String stringValue;

/**
 * @param ble 服务
 * @param characteristic 特征
 * @param value 值
 */
        public WriteRequest(BleService ble,BluetoothGattCharacteristic characteristic, byte[] value) {
            service = ble;
            this.characteristic = characteristic;
            this.value = value;
            writeType = 0;
        }

       public WriteRequest(BleService ble, BluetoothGattCharacteristic characteristic, int mantissa, int exponent, int formatType, int offset) {
           service = ble;
            this.characteristic = characteristic;
            this.mantissa = mantissa;
            this.exponent = exponent;
            this.formatType = formatType;
            this.offset = offset;
            writeType = 1;
        }
        public WriteRequest(BleService ble, BluetoothGattCharacteristic characteristic,int value, int formatType, int offset) {
            service = ble;
            this.characteristic = characteristic;
            this.intValue = value;
            this.formatType = formatType;
            this.offset = offset;
            writeType = 2;
        }

        public WriteRequest(BleService ble,BluetoothGattCharacteristic characteristic, String value) {
           service = ble;
            this.characteristic = characteristic;
            this.stringValue = value;
            writeType = 3;

        }

        /**
         * Types 0 and 3 replace the whole value; types 1 and 2 write into the existing value at
         * offset, so bytes outside that field keep whatever the characteristic already held.
         */
        public BluetoothGattCharacteristic applyValue() {
            switch(this.writeType) {
                case 0:
                    this.characteristic.setValue(this.value);
                    break;
                case 1:
                    this.characteristic.setValue(this.mantissa, this.exponent, this.formatType, this.offset);
                    break;
                case 2:
                    this.characteristic.setValue(this.intValue, this.formatType, this.offset);
                    break;
                case 3:
                    this.characteristic.setValue(this.stringValue);
            }

            // Returning the characteristic lets BleService pass applyValue() straight to
            // writeCharacteristic.
            return this.characteristic;
        }
    }
