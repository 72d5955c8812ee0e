/*
 * Stand-in for a network label or receipt printer (a "raw" TCP printer, port 9100 on a real one),
 * which can't be had here: it takes connections on a loopback port and records the bytes of each.
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A raw TCP printer: each connection is one job, whose bytes (ZPL, EPL, CPCL, ESC/POS or plain
 * text, as sent) are recorded when the sender closes it. Nothing is answered.
 *
 * <p>Run it in-process with {@link #start(int)} and close what it returns, or from the command
 * line: {@code java printer.RawPrinter PORT [FILE]}, which prints each job's size and appends its
 * bytes to FILE.
 */
public final class RawPrinter implements Closeable
{
	private final ServerSocket serverSocket;
	private final LinkedBlockingQueue<byte[]> jobs = new LinkedBlockingQueue<byte[]>();
	private volatile boolean closed;

	/** Listens on 127.0.0.1:port (0 for any free port). */
	public static RawPrinter start(int port) throws IOException {
		return new RawPrinter(port);
	}

	private RawPrinter(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
		Thread accept = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "printer-" + serverSocket.getLocalPort());
		accept.setDaemon(true);
		accept.start();
	}

	/** The port it listens on. */
	public int port() {
		return serverSocket.getLocalPort();
	}

	/** The bytes of the next finished job, waiting up to timeoutMs; null when none came. */
	public byte[] nextJob(long timeoutMs) throws InterruptedException {
		return jobs.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	public void close() throws IOException {
		closed = true;
		serverSocket.close();
	}

	private void acceptLoop() {
		while (!closed) {
			final Socket client;
			try {
				client = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			Thread reader = new Thread(new Runnable() {
				public void run() {
					record(client);
				}
			}, "printer-job");
			reader.setDaemon(true);
			reader.start();
		}
	}

	private void record(Socket client) {
		ByteArrayOutputStream job = new ByteArrayOutputStream();
		try {
			InputStream in = client.getInputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				job.write(buffer, 0, n);
			}
		} catch (IOException ignored) {
			// a reset connection ends the job with what arrived
		} finally {
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
		jobs.add(job.toByteArray());
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java printer.RawPrinter PORT [FILE]");
			System.exit(2);
		}
		RawPrinter printer = start(Integer.parseInt(args[0]));
		System.out.println("printer listening on 127.0.0.1:" + printer.port());
		while (true) {
			byte[] job = printer.nextJob(Long.MAX_VALUE);
			if (job == null) {
				continue;
			}
			System.out.println("job of " + job.length + " bytes");
			if (args.length > 1) {
				FileOutputStream out = new FileOutputStream(args[1], true);
				try {
					out.write(job);
				} finally {
					out.close();
				}
			}
		}
	}
}
