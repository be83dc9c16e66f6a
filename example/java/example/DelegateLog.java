package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.newland.depend.PosManagerDelegate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A {@link PosManagerDelegate} that prints every callback it receives and keeps them in order.
 * The SDK posts its callbacks to the main looper: {@link #next} runs that looper while it waits.
 */
public class DelegateLog {
	/** One callback: the method's name and its arguments. */
	public static class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			// A method with no parameters reaches the handler with null arguments. Storing an
			// empty array instead lets toString and readers of args skip the null check.
			this.args = args == null ? new Object[0] : args;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				Object a = args[i];
				sb.append(i > 0 ? ", " : "").append(a instanceof byte[] ? hex((byte[]) a) : String.valueOf(a));
			}
			return sb.append(')').toString();
		}
	}

	private final LinkedBlockingQueue<Call> calls = new LinkedBlockingQueue<Call>();
	private final boolean print;

	public DelegateLog(boolean print) {
		this.print = print;
	}

	public PosManagerDelegate delegate() {
		return (PosManagerDelegate) Proxy.newProxyInstance(PosManagerDelegate.class.getClassLoader(),
				new Class<?>[] { PosManagerDelegate.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Calls such as toString, equals and hashCode on the proxy also reach this
						// handler. They are not SDK callbacks, so they are neither printed nor
						// queued.
						if (method.getDeclaringClass() == Object.class) {
							return method.getName().equals("toString") ? "DelegateLog" : null;
						}
						Call c = new Call(method.getName(), args);
						if (print) {
							System.out.println("  <- " + c);
						}
						// The SDK may call from any thread. The queue is thread-safe, and next
						// takes calls out in arrival order.
						calls.add(c);
						return null;
					}
				});
	}

	/** The next callback, waiting up to the given seconds while running the main looper; null if none came. */
	public Call next(long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
		// Each round idles the main looper, so callbacks posted there get delivered, then waits 20
		// ms. The total wait can run past the deadline by up to one round.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Call c = calls.poll(20, TimeUnit.MILLISECONDS);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/** Runs a job on its own thread, as an application must for jobs that block. */
	public static Thread background(Runnable job) {
		Thread t = new Thread(job, "job");
		// Daemon, so a job still blocked when the run ends does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// Two uppercase digits per byte, negatives taken unsigned: {0x01, (byte) 0xAB} gives
			// "01AB".
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

}
