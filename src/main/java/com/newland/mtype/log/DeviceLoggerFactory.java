/*
 * Hands out loggers that forward each call to a logger from the last IDeviceLoggerFactory passed
 * to init, or to Android's Log when there is none. Every logger checks the shared static factory
 * under syncObj on each call. A factory installed after a logger was obtained therefore takes
 * effect on that logger's next call.
 */
package com.newland.mtype.log;

import android.util.Log;

public class DeviceLoggerFactory {
	
	
	/**
	 * Guards the instance field, which init writes and every DelegatingLogger reads.
	 */
	private static Object syncObj = new Object();
	
	private static IDeviceLoggerFactory instance = null;
	
	public static void init(String libName) {
	}

	public static void init(IDeviceLoggerFactory factory) {
		synchronized(syncObj) {
			// Existing loggers rebuild their delegates on their next call. A null factory leaves
			// current delegates in place, because resolveDelegate ignores a null instance.
			instance = factory;
		}
	}

	public static final DeviceLogger getLogger(String loggerName) {
		// Returns a new wrapper on each call; no delegate is created until the first log call.
		return new DelegatingLogger(loggerName);
	}

	public static final DeviceLogger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}
	
	private static class DelegatingLogger implements DeviceLogger {
		private String loggerName;
		private DeviceLogger delegate = null;
		/**
		 * The factory the current delegate came from, compared by identity to detect a newly
		 * installed one.
		 */
		private IDeviceLoggerFactory factory = null;
		DelegatingLogger(String loggerName) {
			this.loggerName = loggerName;
		}

		@Override
		public void warn(String msg) {
			resolveDelegate().warn(msg);
		}

		@Override
		public void warn(String msg, Throwable t) {
			resolveDelegate().warn(msg, t);
		}

		@Override
		public void info(String msg, Throwable t) {
			resolveDelegate().info(msg, t);
		}

		@Override
		public void info(String msg) {
			resolveDelegate().info(msg);
		}

		@Override
		public void error(String msg) {
			resolveDelegate().error(msg);
		}

		@Override
		public void error(String msg, Throwable t) {
			resolveDelegate().error(msg, t);
		}

		@Override
		public void debug(String msg, Throwable t) {
			resolveDelegate().debug(msg, t);
		}

		@Override
		public void debug(String msg) {
			resolveDelegate().debug(msg);
		}
		
		@Override
		public boolean isDebugEnabled() {
			return resolveDelegate().isDebugEnabled();
		}
		
		/**
		 * Re-creates the delegate when a new factory has been installed;
		 * falls back to Android's log when no delegate is available.
		 */
		private DeviceLogger resolveDelegate() {
			boolean forceReload = false;
			synchronized(syncObj) {
				if(this.factory != instance && instance != null) {
					forceReload = true;
					this.factory = instance;
				}
			}
			
			// The delegate is created outside the lock. If the factory returns null, the check
			// below falls back to Android's log.
			if(forceReload && this.factory != null) {
				this.delegate = this.factory.getLogger(this.loggerName);
			}
			
			if(this.delegate == null) {
				this.delegate = new AndroidLogger(this.loggerName);
			}
			return this.delegate;
		}
	}
	
	
	private static class AndroidLogger implements DeviceLogger {

		private String tag;
		
		AndroidLogger(String tag) {
			this.tag = tag;
		}
		
		@Override
		public void warn(String msg) {
			Log.w(this.tag, msg);
		}

		@Override
		public void warn(String msg, Throwable t) {
			Log.w(this.tag, msg, t);
		}

		@Override
		public void info(String msg, Throwable t) {
			Log.i(this.tag, msg, t);
		}

		@Override
		public void info(String msg) {
			Log.i(this.tag, msg);
		}

		@Override
		public void error(String msg) {
			Log.e(this.tag, msg);
		}

		@Override
		public void error(String msg, Throwable t) {
			Log.e(this.tag, msg, t);
		}

		/**
		 * Debug output is dropped, consistent with isDebugEnabled returning false.
		 */
		@Override
		public void debug(String msg, Throwable t) {
		}

		@Override
		public void debug(String msg) {
		}
		
		@Override
		public boolean isDebugEnabled() {
			return false;
		}
	}
}
