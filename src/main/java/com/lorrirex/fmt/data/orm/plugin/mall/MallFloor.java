/*
 * Row of the MALL_FLOOR table, bound from JSON where the key floor_id fills id. It refers to its
 * level by the string level_id and holds order_no as an Integer, while MallLevel holds order_no as
 * a string.
 */
package com.lorrirex.fmt.data.orm.plugin.mall;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.orm.dsl.Table;

@Table(name="MALL_FLOOR")
public class MallFloor {
    @JsonProperty("floor_id")
    public Long id;
    public String description;
    public String level_id;
    public String floor_code;
    public String floor_name;
    public String image;
    public String image_menu;
    public Integer order_no;
    public String plugin_id;
    public String status;
    public Integer notUpdated = 0;
    public String section;

}
