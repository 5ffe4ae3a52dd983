/*
 * Starts a Python server process for tests and takes the URL it prints as its first output line;
 * close destroys the process. The static helpers share no state with an instance. They drain the
 * serial AsyncTask executor and then the Robolectric main looper, in that order, so results the
 * tasks post back are applied.
 */
package com.calbera.livewallpaper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Runs stubs/apps_server.py with the shipped catalogue on a free port of 127.0.0.1. */
final class AppsServer implements AutoCloseable {
	final Process process;
	final String url;

	AppsServer(String icons) throws IOException {
		process = new ProcessBuilder("python3", "stubs/apps_server.py", "stubs/catalogue.tsv", icons, "0")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Blocks until the script writes its first line; with port "0" the URL is only known from
		// this line.
		url = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
	}

	@Override
	public void close() {
		process.destroy();
	}

	/** Waits, bounded, for the AsyncTasks queued so far and those that they queue. */
	static void awaitTasks() throws InterruptedException {
		// Two rounds are needed. A marker queued behind the current tasks runs once they finish,
		// and a second marker also waits behind the tasks those queued. Each wait gives up after
		// ten seconds without failing.
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			done.await(10, TimeUnit.SECONDS);
		}
	}

	/** Waits for the AsyncTasks, then runs what they post to the main thread. */
	static void finishTasks() throws InterruptedException {
		awaitTasks();
		shadowOf(getMainLooper()).idle();
	}
}
