/*
 * Presents the barcode scanner as a standard module of type COMMON_BARCODESCANNER and hands out
 * scanners by index name, where only "DEFAULT_SCANNER" resolves and getDefault uses the same
 * lookup.
 */
package com.newland.me.module.scanner;

import com.newland.me.scanner.DefaultBarcodeScanner;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.BarcodeScannerManager;
import com.newland.mtypex.AbstractModule;
import com.newland.mtypex.ModuleResource;

/**
 * 
 * @category 条码扫描模块
 */
public class BarcodeScannerModule extends AbstractModule implements BarcodeScannerManager {

	public BarcodeScannerModule(ModuleResource moduleResource) {
		super(moduleResource);
	}

	@Override
	public String getExModuleType() {
		// Returns no extended type name; the module is identified by its standard type instead.
		return null;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_BARCODESCANNER;
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	/**
	 * 根据扫码器名称获取扫码器接口对象
	 * 
	 * @param indexName 扫码器名称
	 * 
	 * @return 返回扫码器接口对象
	 */
	@Override
	public BarcodeScanner getBarcodeScanner(String indexName) {
		// A matching name creates a new DefaultBarcodeScanner on every call. Any other name, null
		// included, returns null.
		return "DEFAULT_SCANNER".equals(indexName) ? new DefaultBarcodeScanner() : null;
	}

	/**
	 * 获取默认扫码器
	 * 
	 * @return 返回默认扫码器接口对象
	 */
	@Override
	public BarcodeScanner getDefault() {
		return getBarcodeScanner("DEFAULT_SCANNER");
	}

}
