package org.jalrenor.storage.binstore.config.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One provider of a chain: its id, its type, its params and properties, and the provider after it.
 */
@Getter
public class ProviderMetaData {
    private final String id;
    private final String type;
    private final Map<String, Param> params = new LinkedHashMap<>();
    private final Map<String, Property> properties = new LinkedHashMap<>();
    @Setter
    private ProviderMetaData next;

    public ProviderMetaData(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public void addParam(Param param) {
        params.put(param.name(), param);
    }

    public void addProperty(Property property) {
        properties.put(property.name(), property);
    }
}
