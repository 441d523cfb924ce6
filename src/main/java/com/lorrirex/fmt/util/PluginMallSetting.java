/*
 * Holds the current device, floor and location ids. It reads and writes them as plugin_mall.json
 * under the settings storage folder, using the app's shared Jackson mapper, which binds the public
 * fields.
 */
package com.lorrirex.fmt.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.fmt.FMTapp;

import java.io.File;
import java.io.IOException;

public class PluginMallSetting {
    public Long currentDeviceId;
    public Long currentFloorId;
    public Long currentLocationId;

    public static PluginMallSetting reloadFromFile(){
        ObjectMapper mapper = FMTapp.getJsonMapper();
        PluginMallSetting setting = null;

        try {
            // Returns null when the file cannot be read or mapped, so callers must handle a null
            // setting.
            setting = mapper.readValue(new File(Setting.STORAGE_PATH, "plugin_mall.json"), PluginMallSetting.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return setting;
    }

    public static void saveToFile(PluginMallSetting data){
        ObjectMapper mapper = FMTapp.getJsonMapper();

        try {
            mapper.writeValue(new File(Setting.STORAGE_PATH, "plugin_mall.json"), data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
