package com.ralrador.android.client;

import com.ralrador.android.client.model.Dataset;

import java.util.Collection;

/**
 * Protocol used by data sources to support some of the functionality required by
 * CardContentEncoder.
 */
interface CardContentEncoderDataSource {
    /**
     * Retrieves all DataSets
     * @return the DataSet collection
     */
    Collection<Dataset> getAllDataSets();
}
