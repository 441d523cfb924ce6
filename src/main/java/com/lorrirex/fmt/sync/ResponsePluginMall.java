/*
 * Carries a response status string and a nested DataPluginMall whose eight public lists each hold
 * one kind of mall record: devices, facilities, floors, levels, locations, navigation, shops and
 * shop categories.
 */
package com.lorrirex.fmt.sync;

import com.lorrirex.fmt.data.orm.plugin.mall.MallDevice;
import com.lorrirex.fmt.data.orm.plugin.mall.MallFacility;
import com.lorrirex.fmt.data.orm.plugin.mall.MallFloor;
import com.lorrirex.fmt.data.orm.plugin.mall.MallLevel;
import com.lorrirex.fmt.data.orm.plugin.mall.MallLocation;
import com.lorrirex.fmt.data.orm.plugin.mall.MallNavigation;
import com.lorrirex.fmt.data.orm.plugin.mall.MallShop;
import com.lorrirex.fmt.data.orm.plugin.mall.MallShopCategory;

import java.util.List;

public class ResponsePluginMall {
    public String status;
    public DataPluginMall data;

    /**
     * Pure holder with no methods or checks; any list left unfilled is null, so readers must test
     * before iterating.
     */
    public static class DataPluginMall {
        public List<MallDevice> mall_device;
        public List<MallFacility> mall_facility;
        public List<MallFloor> mall_floor;
        public List<MallLevel> mall_level;
        public List<MallLocation> mall_location;
        public List<MallNavigation> mall_navigation;
        public List<MallShop> mall_shop;
        public List<MallShopCategory> mall_shop_category;
    }
}
