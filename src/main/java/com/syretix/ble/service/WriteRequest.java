package com.syretix.ble.service;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 写入队列中的一项，按 writeType 记录要写入特征值的数据
 */
class WriteRequest {
    final BleService service;
    /**
     * 0 bytes, 1 mantissa and exponent, 2 integer with format, 3 string. -1 exists only during
     * construction.
     */
    private int writeType;
    private BluetoothGattCharacteristic characteristic;
    private byte[] value;
    /**
     * Type 1 stores mantissa, exponent, format and offset in value1 to value4. Type 2 keeps the
     * integer in value0 and reuses value3 and value4 for format and offset.
     */
    private int value1;
    private int value2;
    private int value3;
    private int value4;
    private int value0;
    private String stringValue;

/**
 * @param ble 服务
 * @param characteristic 特征
 * @param value 值
 */
        public WriteRequest(BleService ble,BluetoothGattCharacteristic characteristic, byte[] value) {
            service = ble;
            writeType = -1;
            this.characteristic = characteristic;
            this.value = value;
            writeType = 0;
        }

       public WriteRequest(BleService ble, BluetoothGattCharacteristic characteristic, int value1, int value2, int value3, int value4) {
           service = ble;
           writeType = -1;
            this.characteristic = characteristic;
            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
            this.value4 = value4;
            writeType = 1;
        }
        public WriteRequest(BleService ble, BluetoothGattCharacteristic characteristic,int value, int formatType, int offset) {
            service = ble;
            writeType = -1;
            this.characteristic = characteristic;
            this.value0 = value;
            this.value3 = formatType;
            this.value4 = offset;
            writeType = 2;
        }

        public WriteRequest(BleService ble,BluetoothGattCharacteristic characteristic, String value) {
           service = ble;
           writeType = -1;
            this.characteristic = characteristic;
            this.stringValue = value;
            writeType = 3;

        }

        /**
         * Sets the stored value again just before sending, because later enqueue calls may have
         * overwritten the shared characteristic object. An unknown type leaves the current value.
         */
        public BluetoothGattCharacteristic applyValue() {
            switch(this.writeType) {
                case 0:
                    this.characteristic.setValue(this.value);
                    break;
                case 1:
                    this.characteristic.setValue(this.value1, this.value2, this.value3, this.value4);
                    break;
                case 2:
                    this.characteristic.setValue(this.value0, this.value3, this.value4);
                    break;
                case 3:
                    this.characteristic.setValue(this.stringValue);
            }

            return this.characteristic;
        }
    }
