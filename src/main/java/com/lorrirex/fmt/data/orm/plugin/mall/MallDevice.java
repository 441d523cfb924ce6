/*
 * Row of the MALL_DEVICE table, bound from JSON where the key mall_device_id fills id; notUpdated
 * starts at 0 on each new object.
 */
package com.lorrirex.fmt.data.orm.plugin.mall;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.orm.dsl.Table;

@Table(name="MALL_DEVICE")
public class MallDevice {
    @JsonProperty("mall_device_id")
    public Long id;
    public String code;
    public String description;
    public String device_id;
    public String plugin_id;

    public Integer notUpdated = 0;
}
