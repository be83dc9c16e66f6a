/*
 * Serial port module that forwards each port call to one of two platform system services. The
 * service is chosen once at construction from the device model: the UART3 service when the model
 * is IM81, and the analog serial service otherwise. The isIm81Device flag is fixed in the
 * constructor and every method branches on it, so only the matching manager field is ever assigned
 * or used. Return codes from the services are passed through unchanged. The two buffer checks are
 * built on ioctl with fixed request codes and map a result of 0 to true.
 */
package com.newland.me.serial;

import android.content.Context;
import android.newland.AnalogSerialManager;
import android.newland.NLUART3Manager;
import android.os.Build;

import com.newland.me.module.barcodescanner.BarcodeScannerModule;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.serialport.SerialModule;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceConnector;

public class SerialModuleImpl extends AbstractDeviceModule implements SerialModule {
    /**
     * Assigned only when the model is not IM81; otherwise it stays null.
     */
    private AnalogSerialManager analogSerialManager;
    /**
     * Assigned only on IM81 devices; otherwise it stays null.
     */
    private NLUART3Manager uart3Manager;
    /**
     * Decided once in the constructor and never changed, so all later calls follow the same
     * branch.
     */
    private boolean isIm81Device =false;

    /**
     * 通信模块构造函数
     *
     * @param conn 通讯连接器
     */
    public SerialModuleImpl(DeviceConnector conn) {
        // The service is looked up through the context the device was connected with.
        this(conn, BarcodeScannerModule.getSharedState());
    }

    public SerialModuleImpl(DeviceConnector conn, Context context) {
        super(conn);
        // The model check has to come first, so that only the service matching this device is
        // looked up.
        isIm81Device = isIm81Model();
        if (!isIm81Device) {
            // The service is fetched by its name string and cast directly to the manager type.
            analogSerialManager = (AnalogSerialManager) context.getSystemService("AnalogSerial_service");
        } else {
            uart3Manager = (NLUART3Manager) context.getSystemService("uart3_service");
        }

    }


    @Override
    public boolean isStandardModule() {
        // Marked as non-standard, so it is identified only by the extended name "USB_SERIAL", and
        // its standard type is null.
        return false;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return null;
    }

    @Override
    public String getExModuleType() {
        return "USB_SERIAL";
    }

    @Override
    public int open() {
        if(!isIm81Device){
            // The service's return code is handed back unchanged, and the other pass-through
            // methods below work the same way.
            return analogSerialManager.open();
        }else {
            return uart3Manager.open();
        }
    }

    @Override
    public String getVersion() {
        if(!isIm81Device){
            return analogSerialManager.getVersion();
        }else {
            return uart3Manager.getVersion();
        }
    }

    @Override
    public int setconfig(int flag, int speed, byte[] databit) {
        if(!isIm81Device){
            // The flag, speed and data bytes are passed through as given, with no checks.
            return analogSerialManager.setconfig(flag,speed,databit);
        }else {
            return uart3Manager.setconfig(flag,speed,databit);
        }
    }

    @Override
    public int ioctl(int flag, byte[] databit) {
        if(!isIm81Device){
            return analogSerialManager.ioctl(flag,databit);
        }else {
            return uart3Manager.ioctl(flag,databit);
        }
    }

    @Override
    public int read(byte[] buf, int len, int waitms) {
        if(!isIm81Device){
            return analogSerialManager.read(buf,len,waitms);
        }else {
            return uart3Manager.read(buf,len,waitms);
        }
    }

    @Override
    public int write(byte[] buf, int len, int waitms) {
        if(!isIm81Device){
            return analogSerialManager.write(buf,len,waitms);
        }else {
            return uart3Manager.write(buf,len,waitms);
        }
    }

    @Override
    public int close() {
        if(!isIm81Device){
            return analogSerialManager.close();
        }else {
            return uart3Manager.close();
        }
    }

    @Override
    public boolean clearInputBuffer(byte[] buf) {
        if(!isIm81Device){
            // Sends request code 21515 with the caller's buffer, and only a result of exactly 0
            // gives true. Any other value, including a negative one, gives false.
            int arg = analogSerialManager.ioctl(21515, buf);
            if (arg == 0) {
                return true;
            } else {
                return false;
            }
        }else {
            int arg = uart3Manager.ioctl(21515, buf);
            if (arg == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean isBufferEmpty(boolean arg0) {
        if(!isIm81Device){
            int arg = -1;
            // A true argument sends the single byte 0 with code 21531, and false sends the byte 1.
            // The ioctl result is then reduced to a boolean that is true only for 0.
            if (arg0 == true) {
                arg = analogSerialManager.ioctl(21531, new byte[]{0});
            } else {
                arg = analogSerialManager.ioctl(21531, new byte[]{1});
            }
            if (arg == 0) {
                return true;
            } else {
                return false;
            }
        }else {
            int arg = -1;
            if (arg0 == true) {
                arg = uart3Manager.ioctl(21531, new byte[]{0});
            } else {
                arg = uart3Manager.ioctl(21531, new byte[]{1});
            }
            if (arg == 0) {
                return true;
            } else {
                return false;
            }
        }
    }
    private boolean isIm81Model() {
        // The model name is trimmed and compared without regard to case, so " im81 " also counts
        // as IM81.
        if(Build.MODEL.trim().toString().equalsIgnoreCase("IM81"))
        {
            return true;
        }
        return false;
    }
}
