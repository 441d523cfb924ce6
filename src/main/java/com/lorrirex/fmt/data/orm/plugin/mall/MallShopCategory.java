/*
 * Row of the MALL_SHOP_CATEGORY table, bound from JSON where the key category_id fills id;
 * toString yields category_name, which must be non-null.
 */
package com.lorrirex.fmt.data.orm.plugin.mall;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.orm.dsl.Table;

@Table(name="MALL_SHOP_CATEGORY")
public class MallShopCategory {
    @JsonProperty("category_id")
    public Long id;
    public String category_name;
    public String plugin_id;
    public String order_no;
    public Integer notUpdated = 0;

    public String toString() {
        return category_name.toString();
    }
}
