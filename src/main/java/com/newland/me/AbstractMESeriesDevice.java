package com.newland.me;

import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtypex.conn.DeviceConnection;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An ME-series device whose subclass adds modules, or puts its own in the place of the series'
 * modules, in {@link #initModules()} after this constructor has run.
 */
public abstract class AbstractMESeriesDevice extends MESeriesDevice {
	protected final Map<ModuleType, Module> modules = new HashMap<ModuleType, Module>();
	protected final Map<String, Module> exModules = new HashMap<String, Module>();

	protected AbstractMESeriesDevice(DeviceConnection conn) {
		super(conn);
	}

	/** Puts the subclass's modules into {@link #modules}. */
	protected abstract void initModules();

	/** The largest packet the device takes, in bytes. */
	public abstract int getMaxPacketSize();

	@Override
	public Module getStandardModule(ModuleType type) {
		Module m = modules.get(type.slot());
		// A module the subclass put in wins; otherwise the series' module is used.
		return m != null ? m : super.getStandardModule(type);
	}

	@Override
	public Module getExModule(String name) {
		Module m = exModules.get(name);
		// A subclass module of the same name takes the place of the series' module.
		return m != null ? m : super.getExModule(name);
	}

	@Override
	public String[] getSupportExModule() {
		// The subclass's names come first. Names the series also offers are listed once, because
		// the set drops duplicates.
		Set<String> set = new LinkedHashSet<String>(exModules.keySet());
		for (String n : super.getSupportExModule()) {
			set.add(n);
		}
		return set.toArray(new String[set.size()]);
	}

	@Override
	public ModuleType[] getSupportStandardModule() {
		// The subclass's types come first; a type in both lists appears once.
		Set<ModuleType> set = new LinkedHashSet<ModuleType>(modules.keySet());
		for (ModuleType t : super.getSupportStandardModule()) {
			set.add(t);
		}
		return set.toArray(new ModuleType[set.size()]);
	}
}
