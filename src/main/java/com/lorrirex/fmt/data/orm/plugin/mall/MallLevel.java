/*
 * Row of the MALL_LEVEL table, bound from JSON where the key level_id fills id; order_no is kept
 * as text and notUpdated starts at 0.
 */
package com.lorrirex.fmt.data.orm.plugin.mall;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.orm.dsl.Table;

@Table(name="MALL_LEVEL")
public class MallLevel {
    @JsonProperty("level_id")
    public Long id;
    public String description;

    public String level_code;
    public String order_no;

    public String plugin_id;

    public Integer notUpdated = 0;



}
