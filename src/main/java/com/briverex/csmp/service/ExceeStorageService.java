package com.briverex.csmp.service;

import com.ws.cedf.service.IService;

/**
 * 
 * 该类是  状态报告超发存储服务的代理
 */
public abstract class ExceeStorageService<V> implements IService,IExceedStorage<V>{
	
	
}
