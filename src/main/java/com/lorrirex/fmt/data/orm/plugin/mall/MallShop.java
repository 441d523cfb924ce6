/*
 * Row of the MALL_SHOP table, bound from JSON where the key shop_id fills id. toString and
 * getAcronym both read shop_name, so they throw if it is null.
 */
package com.lorrirex.fmt.data.orm.plugin.mall;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.orm.dsl.Table;

@Table(name="MALL_SHOP")
public class MallShop {
    @JsonProperty("shop_id")
    public Long id;
    public Long category_id;
    public Long floor_id;
    public Long plugin_id;
    public String shop_name;
    public String lot_no;
    public String description;
    public String shop_logo;
    public String email;
    public String phone;
    public String website_url;
    public String order_no;
    public String status;
    public String image;
    public String acronym;
    public String date_created;
    public String date_modified;


    public Integer notUpdated = 0;

    public String toString() {
        return shop_name.toString();
    }

    /**
     * Keeps the first letter of each word and drops everything else, digits and spaces included:
     * "Coffee bean 2" gives "CB". The result is derived from shop_name, not read from the acronym
     * field.
     */
    public String getAcronym() {
        return shop_name
                .replaceAll("\\B.|\\P{L}", "")
                .toUpperCase();
    }
}
