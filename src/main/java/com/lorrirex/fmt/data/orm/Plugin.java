/*
 * Persisted plugin row holding a name and a plugin type id.
 */
package com.lorrirex.fmt.data.orm;

import com.orm.dsl.Table;

@Table(name = "PLUGIN")
public class Plugin {
    public Long id;
    public String name;
    public Long plugin_type_id;
    public Long updated;
}
