/*
 * Abstract base that joins the service lifecycle with the key-value storage contract.
 */
package com.briverex.csmp.service;

import com.ws.cedf.service.IService;

public abstract class MapStorageService<K, V> implements IService, IMapStorage<K, V> {

}
