/*
 * Parses each page given on the command line with the Lua scripts, then round-trips a Hessian
 * remote reference. A callback prints each parse event and queues its page URL. A LuaParseTask
 * runs on its own thread over a fresh Lua state and gets one page at a time. The loop waits until
 * that thread is WAITING before each TaskStart, then waits up to 30 seconds for that page's event.
 * After CloseVm, an anonymous HessianRemoteObject is written with HessianOutput and read back with
 * HessianInput to print its type and URL.
 */
import com.belravex.videoParser.LuaParseTask;
import com.belravex.videoParser.ParseCallbackProxy;
import com.belravex.videoParser.callback.IParseCallback;
import com.belravex.videoParser.result.ParsedResultInfo;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.HessianRemote;
import com.caucho.hessian.io.HessianRemoteObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;
import org.robolectric.RobolectricTestRunner;

/**
 * Does an app's part: parses each page with the scripts, then writes a Hessian remote reference.
 * mvn -q test -Dtest=ParseExample [-Dscripts=example/lua] [-Dpages=url,url] [-Dbittype=HD] [-Dsohu=true]
 */
@RunWith(RobolectricTestRunner.class)
public class ParseExample {
	@Test
	public void run() throws Exception {
		String scripts = System.getProperty("scripts", "example/lua");
		// Pages are split on commas, so a URL that itself contains a comma becomes two pages; the
		// default gives two pages.
		String[] pages = System.getProperty("pages", "http://video.example/play?id=7,http://video.example/play?id=2024").split(",");
		String bittype = System.getProperty("bittype");
		// Boolean.parseBoolean is true only for "true" in any case; any other value, including a
		// typo, means false.
		boolean sohu = Boolean.parseBoolean(System.getProperty("sohu", "false"));

		// Carries events from the callback, which runs off the test thread, back to this loop: one
		// entry per event, taken once per page.
		LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		IParseCallback app = new IParseCallback() {
			public void onParseEvent(ParseType result, ErrorType errorCode, ParsedResultInfo info, String htmlUrl) {
				System.out.println(result + " " + errorCode + " " + htmlUrl);
				if (info != null) {
					// In sohu mode only the raw sohuParam is printed instead of the whole parsed
					// result.
					System.out.println(sohu ? info.sohuParam : info.toString());
				}
				events.add(htmlUrl);
			}
		};

		LuaState state = LuaStateFactory.newLuaState();
		LuaParseTask task = new LuaParseTask(state.getStateId());
		// A failed Init stops the run before the task thread is ever started.
		if (!task.Init(scripts)) {
			throw new IllegalStateException("Init failed for scripts in " + scripts);
		}
		task.SetAppInfo("1.0", "example-device");
		// Daemon, so the JVM can exit even if the task thread is still parked after CloseVm.
		task.setDaemon(true);
		task.start();
		ParseCallbackProxy proxy = new ParseCallbackProxy(app);
		// Set before the first TaskStart so every page is handled in the same mode.
		proxy.isSohuParam = sohu;
		for (String page : pages) {
			// Polls every 5 ms with no time limit until the task thread is parked, then hands it
			// the next page.
			while (task.getState() != Thread.State.WAITING) {
				Thread.sleep(5);
			}
			// Without a bittype property the two-argument TaskStart is used; otherwise the bittype
			// is passed through.
			if (bittype == null) {
				task.TaskStart(page, proxy);
			} else {
				task.TaskStart(page, bittype, proxy);
			}
			// A null from poll means no event arrived within 30 seconds for this page, so the run
			// stops rather than feeding the next one.
			if (events.poll(30, TimeUnit.SECONDS) == null) {
				throw new IllegalStateException("no parse event for " + page);
			}
		}
		task.CloseVm();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		HessianOutput out = new HessianOutput(bytes);
		// HessianOutput writes this object as a remote reference made of its type and URL, which
		// is why it reads back as a HessianRemote below.
		out.writeObject(new HessianRemoteObject() {
			public String getHessianType() {
				return "com.belravex.videoParser.ParseService";
			}

			public String getHessianURL() {
				return "http://localhost:8080/parse";
			}
		});
		out.flush();
		HessianRemote remote = (HessianRemote) new HessianInput(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		System.out.println("Hessian remote: " + remote.getType() + " at " + remote.getURL());
	}
}
