package org.jalrenor.storage.binstore.config;

import java.util.List;

import lombok.experimental.UtilityClass;

import org.jalrenor.storage.binstore.config.model.ProviderMetaData;

@UtilityClass
public class BinaryProviderMetaDataFiller {

    /**
     * Adds the default params of the metadata's type that the metadata does not set.
     */
    public void fillMetaData(ProviderMetaData metaData, BinaryProviderConfig config) {
        config.defaultParams().getOrDefault(metaData.getType(), List.of()).stream()
                .filter(param -> !metaData.getParams().containsKey(param.name()))
                .forEach(metaData::addParam);
    }
}
