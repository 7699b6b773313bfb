/*
 * Configures AndroidAutoSize when the process starts so that layouts adapt using millimetre
 * subunits.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.app.Application;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.unit.Subunits;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        configAutoSize();

    }

    private void configAutoSize() {
        // With dp support off, MM is the only adapted unit.
        AutoSizeConfig.getInstance().getUnitsManager()
                .setSupportDP(false)
                .setSupportSubunits(Subunits.MM);
    }
}
