/*
 * Row of the MALL_FACILITY table, bound from JSON where the key facility_id fills id; notUpdated
 * starts at 0.
 */
package com.lorrirex.fmt.data.orm.plugin.mall;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.orm.dsl.Table;

@Table(name="MALL_FACILITY")
public class MallFacility {
    @JsonProperty("facility_id")
    public Long id;
    public String name;
    public String description;
    public String plugin_id;
    public Integer notUpdated = 0;
}
