/*
 * Row of the MALL_LOCATION table giving an item's code and x, y position on a floor; the JSON keys
 * location_id and item_id fill id and plugin_entity_id.
 */
package com.lorrirex.fmt.data.orm.plugin.mall;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

@Table(name="MALL_LOCATION")
public class MallLocation {
    @Ignore
    public static final Long LOCATION_TYPE_DEVICE = 1l;
    @Ignore
    public static final Long LOCATION_TYPE_SHOP = 2l;

    @JsonProperty("location_id")
    public Long id;
    public Long floor_id;
    @JsonProperty("item_id")
    public Long plugin_entity_id;

    public Long plugin_id;

    public Long location_type_id;
    public String location_code;
    public Integer position_x;
    public Integer position_y;

    public Integer notUpdated = 0;
}
