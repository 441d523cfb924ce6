/*
 * Row of the MALL_NAVIGATION table describing a route between two locations, each given both by
 * code and by id, with the route held in sorted_routing and a distance; the key navigation_id
 * fills id.
 */
package com.lorrirex.fmt.data.orm.plugin.mall;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.orm.dsl.Table;

@Table(name="MALL_NAVIGATION")
public class MallNavigation {
    @JsonProperty("navigation_id")
    public Long id;
    public Long floor_id;
    public Long area_id;
    public Long plugin_id;
    public String from_location_code;
    public Long from_location_id;
    public String to_location_code;
    public Long to_location_id;
    public String sorted_routing;
    public Integer distance;

    public Integer notUpdated = 0;


}
